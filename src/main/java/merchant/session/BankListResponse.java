/*
 * Response carrying a bank array; success means code equals "success" ignoring case, and a null
 * code counts as failure.
 */
package merchant.session;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class BankListResponse implements Serializable, ApiResponse {
	public Bank[] banks;
	private String code;
	private String errMsg;


	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}
}
