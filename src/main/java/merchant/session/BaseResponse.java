/*
 * Minimal response with a code and an error message behind setters and getters. isSuccess is true
 * only for a non-null code that matches "success" ignoring case, so "SUCCESS" passes and "ok"
 * fails.
 */
package merchant.session;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class BaseResponse implements Serializable, ApiResponse {
	private static final long serialVersionUID = -299630396395310413L;

	String code;

	String error_message;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setError_message(String error_message) {
		this.error_message = error_message;
	}

	public String getError_message() {
		return error_message;
	}


	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;	
	}	
}
