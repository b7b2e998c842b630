package merchant.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Logger {
	private static int logLevel = 0;
	private static boolean writeToFile = false;

	static {
		writeToFile = false;
		logLevel = Integer.MAX_VALUE;
	}

	private static int logAt(int i, String s, String s1) {
		int j = 0;
		if (s != null && s1 != null) {
			switch (i) {
			case 2: // '\002'
				j = Log.v(s, s1);
				break;
			case 3: // '\003'
				j = Log.d(s, s1);
				break;
			case 4: // '\004'
				j = Log.i(s, s1);
				break;
			case 5: // '\005'
				j = Log.w(s, s1);
				break;
			case 6: // '\006'
				j = Log.e(s, s1);
				break;
			default:
				break;
			}

			if (writeToFile) {
				String s2 = (new StringBuilder()).append("[ ERROR ] ").append(s)
						.append(":").append(s1).toString();
				try {
					File file = Environment.getExternalStorageDirectory();
					File file1 = new File((new StringBuilder()).append(
							file.getAbsolutePath()).append(File.separator).append(
							"upmp_log.txt").toString());
					if (!file1.exists())
						file1.createNewFile();
					String s3 = (new StringBuilder()).append(s2).append("\n")
							.toString();
					FileOutputStream fileoutputstream = new FileOutputStream(file1,
							true);
					fileoutputstream.write(s3.getBytes());
					fileoutputstream.close();
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			}
		}
		return j;
	}

	public static int debug(String s, String s1) {
		if (logLevel <= 3)
			logAt(3, s, s1);
		return 0;
	}

	public static int error(String s, String s1) {
		if (logLevel <= 6)
			return logAt(6, s, s1);
		return 0;
	}

	public static int info(String s, String s1) {
		if (logLevel <= 4)
			logAt(4, s, s1);
		return 0;
	}
}
