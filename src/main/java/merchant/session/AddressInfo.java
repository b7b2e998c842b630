/*
 * Serializable address record that keeps coordinates as raw strings, parses them on read, and
 * turns itself into a database row through toContentValues. That row also carries the account id
 * taken from the global app state, which ties each stored address to that account.
 */
package merchant.session;

import android.content.ContentValues;

import com.wn.wnbase.util.StringUtils;

import java.io.Serializable;

public class AddressInfo implements Serializable {

	private static final long serialVersionUID = 8547509938264022626L;

	private long mAddressID;

	/**
	 * Latitude and longitude stay as the strings given, so a bad value only shows up when it is
	 * read through getLat or getLng.
	 */
	private String mLat;

	private String mLng;

	private String mAddress;

	private String mCityName;

	private String mAddressName;

	private String mCountry;

	public AddressInfo() {
	}

	public AddressInfo(String country, String cityName, String addressName, long addressID,
		String lat, String lng, String address) {
		this.mAddressID = addressID;
		this.mLat = lat;
		this.mLng = lng;
		this.mAddress = address;
		this.mAddressName = addressName;
		this.mCityName = cityName;
		this.mCountry = country;
	}

	public String getAddressName() {
		return mAddressName;
	}

	public void setAddressName(String addressName) {
		this.mAddressName = addressName;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		this.mCountry = country;
	}

	public long getAddressID() {
		return mAddressID;
	}

	public void setAddressID(long addressID) {
		this.mAddressID = addressID;
	}

	/**
	 * Returns 0 for null, empty or unparseable text, so that case looks the same as a real zero
	 * coordinate; for example, "abc" gives 0 and "39.9" gives 39.9.
	 */
	public double getLat() {
		if ((mLat == null) || (StringUtils.isEmpty(mLat))) {
			return 0;
		} else {
			try {
				return Double.parseDouble(mLat);
			} catch (Exception e) {
				return 0;
			}
		}

	}

	public void setLat(String lat) {
		this.mLat = lat;
	}

	public double getLng() {
		if ((mLng == null) || (StringUtils.isEmpty(mLng))) {
			return 0;
		} else {
			try {
				return Double.parseDouble(mLng);
			} catch (Exception e) {
				return 0;
			}
		}
	}

	public void setLng(String lng) {
		this.mLng = lng;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public ContentValues toContentValues() {
		// Throws NumberFormatException when the account id is not a decimal int, and it does so
		// before any column is filled.
		int acctId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		ContentValues contentValues = new ContentValues();
		contentValues.put("wn_local_acct_id", acctId);
		contentValues.put("wn_city_name", mCityName);
		contentValues.put("wn_common_address_id", mAddressID);
		contentValues.put("wn_common_address_name", mAddressName);
		// Coordinates are stored as their original strings, not as the parsed doubles.
		contentValues.put("wn_common_address_lat", mLat);
		contentValues.put("wn_common_address_lng", mLng);
		contentValues.put("wn_common_address_content", mAddress);
		contentValues.put("wn_country_name", mCountry);
		return contentValues;
	}
}
