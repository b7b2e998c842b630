/*
 * Level-gated wrapper over android.util.Log with an optional copy to a file. debug, info and error
 * compare their Log priority with logLevel and, when it passes, hand off to logAt. logAt picks the
 * matching Log call and, if writeToFile is set, appends the line to a text file on external
 * storage. The static initializer sets logLevel to Integer.MAX_VALUE and writeToFile to false, so
 * as these fields stand every call is filtered out and nothing is written.
 */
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

	private static int logAt(int priority, String tag, String msg) {
		int result = 0;
		if (tag != null && msg != null) {
			switch (priority) {
			case Log.VERBOSE:
				result = Log.v(tag, msg);
				break;
			case Log.DEBUG:
				result = Log.d(tag, msg);
				break;
			case Log.INFO:
				result = Log.i(tag, msg);
				break;
			case Log.WARN:
				result = Log.w(tag, msg);
				break;
			case Log.ERROR:
				result = Log.e(tag, msg);
				break;
			default:
				break;
			}

			if (writeToFile) {
				// Every file line is tagged ERROR, whatever the priority.
				String line = (new StringBuilder()).append("[ ERROR ] ").append(tag)
						.append(":").append(msg).toString();
				try {
					File file = Environment.getExternalStorageDirectory();
					File logFile = new File((new StringBuilder()).append(
							file.getAbsolutePath()).append(File.separator).append(
							"upmp_log.txt").toString());
					if (!logFile.exists())
						logFile.createNewFile();
					String entry = (new StringBuilder()).append(line).append("\n")
							.toString();
					FileOutputStream out = new FileOutputStream(logFile,
							true);
					out.write(entry.getBytes());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static int debug(String tag, String msg) {
		if (logLevel <= Log.DEBUG)
			logAt(Log.DEBUG, tag, msg);
		// debug and info return 0 even after logging; only error passes Log's result through.
		return 0;
	}

	public static int error(String tag, String msg) {
		if (logLevel <= Log.ERROR)
			return logAt(Log.ERROR, tag, msg);
		return 0;
	}

	public static int info(String tag, String msg) {
		if (logLevel <= Log.INFO)
			logAt(Log.INFO, tag, msg);
		return 0;
	}
}
