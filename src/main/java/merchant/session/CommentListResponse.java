/*
 * Response wrapping an array of Comment records in public fields; success means a non-null code
 * equal to "success", ignoring case.
 */
package merchant.session;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class CommentListResponse implements Serializable, ApiResponse {

	public String code;

	public String error_message;

	public Comment[] comments;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
