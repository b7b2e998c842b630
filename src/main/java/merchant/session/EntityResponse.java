/*
 * Response holding an entity avatar string; it is successful only when code is non-null and equals
 * "success", ignoring case.
 */
package merchant.session;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class EntityResponse implements Serializable, ApiResponse {
	public String code;
	public String error_message;
	public String entity_avatar;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
