/*
 * Holds a status code, error text and one TradeDetail; the two @FieldMapping names, error_message
 * and trade_detail, differ from the field names errMsg and tradeDetial.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class TradeDetailResponse implements Serializable,ApiResponse {

	private String code;
	@FieldMapping(name = "error_message")
	private String errMsg;

	@FieldMapping(name = "trade_detail")
	private TradeDetail tradeDetial;

	@Override
	public boolean isSuccess() {
		// A null code, as on a new object, makes this false.
		return null != code && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}

	public TradeDetail getTradeDetial() {
		return tradeDetial;
	}

	public void setTradeDetial(TradeDetail tradeDetial) {
		this.tradeDetial = tradeDetial;
	}

}
