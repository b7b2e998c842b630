/*
 * Holds mutable process-wide static settings: a default value, version labels, a channel, the
 * package name ClickHandler passes to Logger.logWarning, and debug and logging switches.
 */
package merchant.device;

public class SdkConfig {

	public static String defaultValue = "None";

	public static String updateVersion = "1.0.20141209_update";

	public static String sdkVersion = "5.3.20140702";

	public static String channel = null;

	public static String packageName = "com.alimama.mobile.csdk";

	public static boolean debugEnabled = true;

	public static boolean loggingEnabled = true;
}
