package merchant.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	public static String getString(JSONArray jsonarray, int i) {
		String s = "";
		if (jsonarray != null) {
			if (i >= 0 && i < jsonarray.length()) {
				try {
					s = jsonarray.getString(i);
				} catch (JSONException jsonexception) {
					jsonexception.printStackTrace();
				}
			}
		}
		return s;
	}

	public static String getString(JSONObject jsonobject, String s) {
		String s1 = "";
		if (hasKey(jsonobject, s))
			try {
				s1 = jsonobject.getString(s);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(s).append(" failed!!")
						.toString());
			}
		return s1;
	}

	public static JSONArray removeAt(JSONArray jsonarray, int i) {
		JSONArray jsonarray1 = null;
		if (jsonarray != null) {
			if (i < 0 || i >= jsonarray.length()) {
				jsonarray1 = null;
			} else {
				jsonarray1 = new JSONArray();
				for (int j = 0; j < jsonarray.length(); j++) {
					if (j != i)
						jsonarray1.put(getItem(jsonarray, j));
				}
			}
		}
		return jsonarray1;
	}

	public static JSONObject getJSONObject(JSONObject jsonobject, String s) {
		JSONObject jsonobject1 = null;
		if (hasKey(jsonobject, s))
			try {
				jsonobject1 = jsonobject.getJSONObject(s);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(s).append(" failed!!")
						.toString());
			}
		return jsonobject1;
	}

	public static Object getItem(JSONArray jsonarray, int i) {
		Object obj = null;
		if (jsonarray != null && i < jsonarray.length() && i >= 0) {
			try {
				obj = jsonarray.get(i);
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
		}
		return obj;
	}

	public static JSONArray getJSONArray(JSONObject jsonobject, String s) {
		JSONArray jsonarray = null;
		if (hasKey(jsonobject, s))
			try {
				jsonarray = jsonobject.getJSONArray(s);
			} catch (JSONException jsonexception) {
				Logger.error("uppay", (new StringBuilder()).append(JsonUtil.class.toString())
						.append(" get ").append(s).append(" failed!!")
						.toString());
			}
		return jsonarray;
	}

	public static List<JSONArray> getJSONArrays(JSONObject jsonobject, String s) {
		ArrayList<JSONArray> arraylist = new ArrayList<JSONArray>(1);
		JSONArray jsonarray = getJSONArray(jsonobject, s);
		for (int i = 0; jsonarray != null && i < jsonarray.length(); i++)
			arraylist.add((JSONArray) getItem(jsonarray, i));

		return arraylist;
	}

	private static boolean hasKey(JSONObject jsonobject, String s) {
		boolean flag = false;
		if (jsonobject != null) {
			if (jsonobject.has(s)) {
				flag = true;
			} else {
				flag = false;
			}
		} else {
			flag = false;
		}
		return flag;
	}
}
