/*
 * Map-backed store of values keyed by string, read back only through a getter typed to JSONObject.
 */
package merchant.cashier;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonStore implements Flagged {
	private HashMap<String, Object> values = new HashMap<>();

	public final JSONObject getJson(String key) {
		Object value = values.get(key);
		// A missing key and a value of another type both yield null.
		return value != null && value instanceof JSONObject ? (JSONObject) value : null;
	}

	public final void putValue(String key, Object value) {
		values.put(key, value);
	}
}
