package com.wn.wnbase.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Static helpers for the "settings" preferences file and for Java-serialized objects in private
 * app storage.
 */
public class StorageUtil {

	/**
	 * A missing key reads as the empty string.
	 */
	public static String readSetting(final String key) {
		return readSetting(key, "");
	}

	public static String readSetting(final String key, String defaultValue) {
		return readSetting(WNBaseApplication.getInstance(), key, defaultValue);
	}


	public static String readSetting(Context context, final String key, String defaultValue) {
		// Every method here uses the same private "settings" file.
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}

	public static boolean writeSetting(String key, String data) {
		return writeSetting(WNBaseApplication.getInstance(),key, data);
	}

	public static boolean writeSetting(Context context, String key, String data) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, data);
		// commit() writes synchronously and returns false if the write did not persist.
		return editor.commit();
	}

	/**
	 * Overwrites filePath in private storage. Errors are logged and swallowed, so the caller gets
	 * no failure signal.
	 */
	public static void saveObject(final String filePath, Object content) {
		FileOutputStream fos = null;
		try {
			byte[] buf = serialize(content);
			if (buf == null) {
				throw new IOException("object could not be serialized");
			}
			fos = WNBaseApplication.getInstance().openFileOutput(filePath, Context.MODE_PRIVATE);

			fos.write(buf);
			fos.close();
		}
		catch (Exception e) {
			e.printStackTrace();

			Log.d("AlertUtil", "saveObjectToLocal error: " + e.getMessage() );
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null if the file is missing or cannot be read. If the bytes are read but cannot be
	 * deserialized, the result is a new empty HashMap.
	 */
	public static Object loadObject(final String filePath) {
		Object retObj = null;
		FileInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;

		try {
			inputStream = WNBaseApplication.getInstance().openFileInput(filePath);
			outputStream = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}

			retObj = deserialize(outputStream.toByteArray());
		}
		catch (Exception e) {

		}
		finally {
			try {
				if (outputStream != null) outputStream.close();
				if (inputStream != null) inputStream.close();
			}
			catch (Exception e) {

			}
		}

		return retObj;
	}

	/**
	 * Returns null if writing fails, e.g. when the object is not Serializable.
	 */
	public static byte[] serialize(Object obj){
		byte[] buf = null;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);

			os.writeObject(obj);
			os.close();
			out.close();

			buf = out.toByteArray();
		}
		catch (IOException e) {

		}

		return buf;
	}

	/**
	 * Any failure, including a null buf, yields a new empty HashMap instead of throwing.
	 */
	public static Object deserialize(byte[] buf) {
		Object obj = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			ObjectInputStream is = new ObjectInputStream(in);

			obj = is.readObject();

			is.close();
			in.close();

		}
		catch (Exception e) {
			obj = new HashMap<String, Object>();
		}

		return obj;
	}
}
