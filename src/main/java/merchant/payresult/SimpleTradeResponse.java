/*
 * Minimal ApiResponse reply with only code and error_message, using the same success rule as
 * SimpleResultResponse: a non-null code matching "success" ignoring case.
 */
package merchant.payresult;

import java.io.Serializable;
import merchant.json.JsonParser.ApiResponse;

public class SimpleTradeResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
	
	@Override
	public boolean isSuccess() {
		return code!=null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
