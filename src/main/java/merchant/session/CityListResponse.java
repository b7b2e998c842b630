/*
 * Response holding a city array plus a code and an error message. Success is decided by a
 * case-insensitive match of code against "success", and a null code fails.
 */
package merchant.session;

import merchant.annotation.FieldMapping;
import merchant.account.City;
import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class CityListResponse implements Serializable, ApiResponse {
	private static final long serialVersionUID = -1194597342724222728L;

	public CityListResponse() {
	}
	
	private String code;
	
	private String error_message;
	
	/**
	 * The annotation names "city" as the source key for this field, which differs from the field
	 * name cities.
	 */
	@FieldMapping(name = "city")
	private City[] cities;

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

	public City[] getCities() {
		return cities;
	}

	public void setCities(City[] cities) {
		this.cities = cities;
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
