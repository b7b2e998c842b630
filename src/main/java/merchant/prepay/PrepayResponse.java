/*
 * Holds a prepay API reply. isSuccess() is true only when code equals "success", ignoring case; a
 * null code means failure.
 */
package merchant.prepay;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class PrepayResponse implements Serializable, ApiResponse {
	public String code;
	public String out_trade_no;
	public String prepay_id;
	public String sign;
	public String error_message;
	public boolean isSuccess() {

		return(code!=null&&code.equalsIgnoreCase("success"));
	}

	public String getErrorMsg() {
		return error_message;
	}

}
