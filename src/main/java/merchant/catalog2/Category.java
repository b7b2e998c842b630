/*
 * A serializable tree node: each category holds an integer code, a name that toString returns, and
 * an optional array of child categories. As an API response it always reports success with an
 * empty error message.
 */
package merchant.catalog2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class Category implements Serializable, ApiResponse {

	private static final long serialVersionUID = -6704733826039163473L;

	private int code;
	private String name;
	private Category[] subcategories;

	public Category() {

	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Category[] getSubcategories() {
		return subcategories;
	}

	public void setSubcategories(Category[] subcategories) {
		this.subcategories = subcategories;
	}

	public boolean isSuccess() {
		return true;
	}

	public String getErrorMsg() {
		return "";
	}

	public String toString() {
		return name;
	}

	public boolean hasChild() {
		// A non-null but empty array still counts as having children.
		return subcategories != null;
	}
}
