/*
 * Reads and writes string settings in the private SharedPreferences file "settings", using the
 * application instance when no Context is given. It also saves Java-serialized objects to private
 * app files. setPreference commits synchronously and returns whether the write succeeded.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class PrefUtil {
	
	public static void setWelcomeShow(String value) {
		PrefUtil.setSetting("welcome_show", value);
	}

	public static String getWelcomeShow() {
		// A welcome_show value that was never written reads as "on".
		return PrefUtil.getSetting("welcome_show", "on");
	}
	
	public static String getSetting(String key, String defaultValue) {
		return getPreference(WNBaseApplication.getInstance(), key, defaultValue);
	}
	
	public static String getPreference(Context ctx, String key, String defaultValue) {
		SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}
	
	public static boolean setSetting(String key, String value) {
		return setPreference(WNBaseApplication.getInstance(), key, value);
	}

	public static boolean setPreference(Context ctx, String key, String value) {
		SharedPreferences pref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return pref.edit().putString(key, value).commit();
	}

	
	/**
	 * Failures are only logged. If serialize returns null, the file is left untouched and the
	 * error goes to the catch, and the caller is never told.
	 */
	public static void saveObject(String fileName, Object obj) {
		FileOutputStream fos = null;
		try {
			// An object that is not Serializable makes writeObject throw NotSerializableException,
			// so serialize returns null.
			byte[] data = serialize(obj);
			if (data == null) {
				throw new IOException("serialize failed");
			}
			// MODE_PRIVATE creates the file or replaces an existing one of that name.
			fos = WNBaseApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AlertUtil", "saveObjectToLocal error: " + e.getMessage());
        } finally {
        	if (fos != null) {
        		try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
	}
	
	public static byte[] serialize(Object obj) {
      try {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream(bytes);
          out.writeObject(obj);
          // Closing the ObjectOutputStream flushes its buffered data into bytes before toByteArray
          // reads them; without it the array could be incomplete.
          out.close();
          bytes.close();
          return bytes.toByteArray();
      } catch (IOException e) {
          return null;
      }
	}
}
