/*
 * Writes a byte array to a fixed file name in a subfolder of the app's private files directory,
 * replacing any earlier content. Returns true only when the write and the close both succeed; an
 * IOException is logged and gives false.
 */
package merchant.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ApkWriter {
	public static boolean saveApk(Context context, byte apkBytes[]) {
		boolean ok = false;
		File dir = new File(context.getFilesDir(), "UPPay");
		// A false result here, for example because the folder already exists, is ignored; a folder
		// that is really missing shows up later as an IOException.
		dir.mkdir();
		File apk = new File(dir, "UPPayPluginEx.apk");
		try {
			apk.createNewFile();
			FileOutputStream fos = new FileOutputStream(apk);
			try {
				fos.write(apkBytes);
			} finally {
				fos.close();
			}
			ok = true;
		} catch (IOException ex) {
			Logger.debug("uppay", "write2file error!!!!");
			ex.printStackTrace();
		}
		return ok;
	}
}
