/*
 * Reply that carries trade details in two TradeDetail fields, trade_detail and trade_order, next
 * to the ApiResponse code and error message; either field stays null unless filled.
 */
package merchant.payresult;

import java.io.Serializable;
import merchant.json.JsonParser.ApiResponse;
import merchant.order.TradeDetail;

public class TradeDetailResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
	
	public TradeDetail trade_detail;
	public TradeDetail trade_order;
	
	@Override
	public boolean isSuccess() {
		return code!=null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
	
}
