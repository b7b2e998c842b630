/*
 * Wraps the category list reply. isSuccess is true only when code equals success, ignoring case,
 * and getErrorMsg returns error_message unchanged.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class CategoriesResponse implements Serializable, ApiResponse {

	public String code;
	public String error_message;
	public CategoryInfo[] categories;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
