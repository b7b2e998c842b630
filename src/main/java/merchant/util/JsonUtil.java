/*
 * Null-tolerant wrappers around org.json lookups. Before reading, each getter checks for a null
 * container and then either the key's presence, through hasKey, or the index range. A missing or
 * wrongly typed value becomes a fallback: an empty string for strings, null for objects, arrays
 * and items. Failures are logged or printed and never thrown, so callers must check for these
 * fallbacks.
 */
package merchant.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	public static String getString(JSONArray array, int index) {
		String value = "";
		if (array != null) {
			if (index >= 0 && index < array.length()) {
				try {
					value = array.getString(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	public static String getString(JSONObject json, String key) {
		String value = "";
		if (hasKey(json, key))
			try {
				value = json.getString(key);
			} catch (JSONException e) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return value;
	}

	/**
	 * Returns a new array without the item at index and leaves the input untouched; gives null for
	 * a null array or an out-of-range index. Example: [a,b,c] with index 1 gives [a,c].
	 */
	public static JSONArray removeAt(JSONArray array, int index) {
		JSONArray result = null;
		if (array != null) {
			if (index < 0 || index >= array.length()) {
				result = null;
			} else {
				result = new JSONArray();
				for (int j = 0; j < array.length(); j++) {
					if (j != index)
						result.put(getItem(array, j));
				}
			}
		}
		return result;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject value = null;
		if (hasKey(json, key))
			try {
				value = json.getJSONObject(key);
			} catch (JSONException e) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return value;
	}

	public static Object getItem(JSONArray array, int index) {
		Object item = null;
		if (array != null && index < array.length() && index >= 0) {
			try {
				item = array.get(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray array = null;
		if (hasKey(json, key))
			try {
				array = json.getJSONArray(key);
			} catch (JSONException e) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return array;
	}

	/**
	 * Each element of the array under key is cast to JSONArray, so a non-array element throws
	 * ClassCastException; a missing key yields an empty list, not null.
	 */
	public static List<JSONArray> getJSONArrays(JSONObject json, String key) {
		ArrayList<JSONArray> arrays = new ArrayList<JSONArray>(1);
		JSONArray array = getJSONArray(json, key);
		for (int i = 0; array != null && i < array.length(); i++)
			arrays.add((JSONArray) getItem(array, i));

		return arrays;
	}

	private static boolean hasKey(JSONObject json, String key) {
		boolean found = false;
		if (json != null) {
			if (json.has(key)) {
				found = true;
			} else {
				found = false;
			}
		} else {
			found = false;
		}
		return found;
	}
}
