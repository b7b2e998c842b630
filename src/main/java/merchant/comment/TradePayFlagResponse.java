/*
 * Holds a status code, error text and a public trade_pay_flag string; isSuccess is true only when
 * the code is success in any letter case.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class TradePayFlagResponse implements Serializable, ApiResponse {

	private String code;
	private String errMsg;
	public String trade_pay_flag;

	@Override
	public boolean isSuccess() {
		return null!=code && code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return errMsg;
	}
}
