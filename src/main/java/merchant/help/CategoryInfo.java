/*
 * Holds one help category by code and name, parsed from JSON, and always reports success.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class CategoryInfo implements Serializable, Cloneable,ApiResponse {

	@FieldMapping(name = "code")
	public String code;
	@FieldMapping(name = "name")
	public String name;
	/**
	 * Has no mapping annotation, nothing here sets it, and it starts false.
	 */
	public boolean selected;
	
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
