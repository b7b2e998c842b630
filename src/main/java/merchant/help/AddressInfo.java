/*
 * Holds one parsed location: coordinates, address text, country, city and a displayed flag. It
 * always reports success, since it has no status code of its own.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class AddressInfo implements Serializable, Cloneable, ApiResponse {

	@FieldMapping(name = "lat")
	public double lat;
	/**
	 * Filled from the JSON key lon, not lng.
	 */
	@FieldMapping(name = "lon")
	public double lng;
	@FieldMapping(name = "address")
	public String address;
	@FieldMapping(name = "country")
	public String country;
	@FieldMapping(name = "city")
	public String city;

	@FieldMapping(name = "displayed")
	public int displayed;

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
