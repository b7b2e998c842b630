package merchant.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	public static String getString(JSONArray jsonarray, int i) {
		String value = "";
		if (jsonarray != null) {
			if (i >= 0 && i < jsonarray.length()) {
				try {
					value = jsonarray.getString(i);
				} catch (JSONException jsonexception) {
					jsonexception.printStackTrace();
				}
			}
		}
		return value;
	}

	public static String getString(JSONObject jsonobject, String key) {
		String value = "";
		if (hasKey(jsonobject, key))
			try {
				value = jsonobject.getString(key);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return value;
	}

	public static JSONArray removeAt(JSONArray jsonarray, int i) {
		JSONArray result = null;
		if (jsonarray != null) {
			if (i < 0 || i >= jsonarray.length()) {
				result = null;
			} else {
				result = new JSONArray();
				for (int j = 0; j < jsonarray.length(); j++) {
					if (j != i)
						result.put(getItem(jsonarray, j));
				}
			}
		}
		return result;
	}

	public static JSONObject getJSONObject(JSONObject jsonobject, String key) {
		JSONObject value = null;
		if (hasKey(jsonobject, key))
			try {
				value = jsonobject.getJSONObject(key);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return value;
	}

	public static Object getItem(JSONArray jsonarray, int i) {
		Object item = null;
		if (jsonarray != null && i < jsonarray.length() && i >= 0) {
			try {
				item = jsonarray.get(i);
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}
		return item;
	}

	public static JSONArray getJSONArray(JSONObject jsonobject, String key) {
		JSONArray jsonarray = null;
		if (hasKey(jsonobject, key))
			try {
				jsonarray = jsonobject.getJSONArray(key);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(key).append(" failed!!")
						.toString());
			}
		return jsonarray;
	}

	public static List<JSONArray> getJSONArrays(JSONObject jsonobject, String key) {
		ArrayList<JSONArray> arraylist = new ArrayList<JSONArray>(1);
		JSONArray jsonarray = getJSONArray(jsonobject, key);
		for (int i = 0; jsonarray != null && i < jsonarray.length(); i++)
			arraylist.add((JSONArray) getItem(jsonarray, i));

		return arraylist;
	}

	private static boolean hasKey(JSONObject jsonobject, String key) {
		boolean found = false;
		if (jsonobject != null) {
			if (jsonobject.has(key)) {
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
