/*
 * Holds a status code, error text and an array of TradeRecord, with isSuccess true only when the
 * code is success in any letter case.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class TradeRecordListResponse implements Serializable, ApiResponse {
	
	private String code;
	private String errMsg;
	
	@FieldMapping(name="trade_order")
	private TradeRecord tradeRecords[];
	
	
	
	@Override
	public boolean isSuccess() {
		return null!=code && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}

	public TradeRecord[] getTradeRecords() {
		return tradeRecords;
	}

	public void setTradeRecords(TradeRecord[] tradeRecords) {
		this.tradeRecords = tradeRecords;
	}

}
