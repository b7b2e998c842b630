/*
 * Reads strings from a fixed private preferences file and returns an empty string when the uid or
 * last_pay_method key was never saved.
 */
package merchant.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PayPrefs {
	public static String getUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"UnionPayPluginEx.pref", Context.MODE_PRIVATE);
		return prefs.getString("uid", "");
	}
	
	public static String getLastPayMethod(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"UnionPayPluginEx.pref", Context.MODE_PRIVATE);
		return prefs.getString("last_pay_method", "");
	}
}
