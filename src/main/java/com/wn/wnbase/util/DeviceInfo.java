/*
 * Reports device and app details: the WebView user agent, a device identifier, the app's version
 * name and whether a camera feature is present. getDeviceId tries its sources in order: telephony
 * device id, subscriber id, hardware serial, Wi-Fi MAC address and Android ID. It returns the
 * first non-empty one. Exceptions in each stage are swallowed, and the result is null when every
 * stage fails.
 */
package com.wn.wnbase.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * 获取 UserAgent
     */
    public static String getUserAgent(Context context) {
        // A throwaway WebView is created only to read its default user agent string, then
        // destroyed.
        WebView webview = new WebView(context);
        WebSettings webSettings = webview.getSettings();
        String userAgent = webSettings.getUserAgentString();
        webview.destroy();
        return userAgent;
    }

    // IMEI
    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {

        try {

            String result = null;
            try {
                // The device id is accepted only when it is all digits and not all zeros. For
                // example, "000000000000000" is rejected, and the subscriber id is tried next.
                final String rgx = "\\d+";
                final String rgx1 = "[0]+";
                Pattern pattern = Pattern.compile(rgx);
                Pattern pattern1 = Pattern.compile(rgx1);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    result = tm.getDeviceId();
                    boolean isReal = !TextUtils.isEmpty(result) ? pattern.matcher(result).matches() : false;
                    if (isReal && !pattern1.matcher(result).matches()) {
                        return result;
                    } else {
                        result = tm.getSubscriberId();
                        if (!TextUtils.isEmpty(result))
                            return result;
                    }
                }
            } catch (Exception e) {
            }

            if (android.os.Build.VERSION.SDK_INT >= 9) {//5为Android 2.0 6为2.0.1 7为2.1 8为2.2     9为2.3    11为3.0
                result = Build.SERIAL;
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                // Reflection, with "unknown" as the default, which is skipped below.
                result = (String) (get.invoke(c, "ro.serialno", "unknown"));
            }
            // Build.UNKNOWN is the platform's "unknown" placeholder, so both the reflection
            // default and a missing serial are skipped.
            if (!TextUtils.isEmpty(result) && !Build.UNKNOWN.equals(result))
                return result;

        } catch (Exception ex) {
        }

        try {

            String result = null;
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                result = wm.getConnectionInfo().getMacAddress();
                if (!TextUtils.isEmpty(result))
                    return result;
            }
        } catch (Exception ex) {
        }

        try {
            String result = null;

            // Read from the Secure settings table, which is where ANDROID_ID lives.
            result = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
            if (!TextUtils.isEmpty(result))
                return result;
        } catch (Exception ex) {
        }

        return null;
    }

    public static String getAppVersion(Context context) {
        // Stays "UNKNOWN" if the package lookup throws.
        String verionName = "UNKNOWN";

        try {
            verionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }

        return verionName;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

}
