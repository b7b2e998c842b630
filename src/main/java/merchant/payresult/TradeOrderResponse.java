/*
 * Reply carrying a TradeOrder array along with the ApiResponse code and error message, where
 * success means a non-null code equal to "success" ignoring case.
 */
package merchant.payresult;

import java.io.Serializable;
import merchant.json.JsonParser.ApiResponse;
import merchant.order.TradeOrder;

public class TradeOrderResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
	public TradeOrder[] trade_order;
	
	@Override
	public boolean isSuccess() {
		return code!=null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
	
}
