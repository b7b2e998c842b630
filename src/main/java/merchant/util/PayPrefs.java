package merchant.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PayPrefs {
	public static String getUid(Context context) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				"UnionPayPluginEx.pref", Context.MODE_PRIVATE);
		String s = sharedpreferences.getString("uid", "");
		return s;
	}
	
	public static String getLastPayMethod(Context context) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				"UnionPayPluginEx.pref", Context.MODE_PRIVATE);
		String s = sharedpreferences.getString("last_pay_method", "");
		return s;
	}
}
