/*
 * Keeps one UserProperties object per account id in a map and creates it on first lookup.
 * updateProperty parses the given value as an int and writes it to the field chosen by the
 * property type.
 */
package merchant.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserPropertyStore implements Serializable {

	/**
	 * 首次运行APP
	 */
	public final static int PROPERTY_TYPE_ISFIRSTUSEAPPS = 0;
	
	public final static int PROPERTY_VALUE_FIRSTUSE = 0;
	
	public final static int PROPERTY_VALUE_NOFIRSTUSE = 1;

	private Map<String, UserProperties> storeUserProperties = new HashMap<String, UserProperties>();

	/**
	 * Only the first-use type is handled, and any other type is ignored. A non-numeric value
	 * throws NumberFormatException after the account's entry has already been created.
	 */
	public void updateProperty(String accountId, int propertyType, String propertyValue) {
		switch (propertyType) {
		case UserPropertyStore.PROPERTY_TYPE_ISFIRSTUSEAPPS:

			UserProperties userProperties = this.getUserProperties(accountId);
			userProperties.isFirstUseApps = Integer.parseInt(propertyValue);
			break;
		}
	}

	/**
	 * Get user properties from the store, creating them if absent
	 * 
	 * @param accountId
	 * @return the account's UserProperties
	 */
	public UserProperties getUserProperties(String accountId) {
		UserProperties userProperties = storeUserProperties.get(accountId);
		if (userProperties == null) {
			userProperties = new UserProperties();
			storeUserProperties.put(accountId, userProperties);
		}
		return userProperties;
	}
}
