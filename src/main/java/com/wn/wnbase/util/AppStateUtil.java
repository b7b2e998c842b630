package com.wn.wnbase.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.List;

/** Whether the app is on screen, and its version and test-build facts. */
public class AppStateUtil {

    /**
     * True when this app's process is running with foreground importance.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppForeground(Context context) {
        return isAppInForeground(context);
    }

    public static String getVersionName() {
        return DeviceInfo.getAppVersion(WNBaseApplication.getInstance());
    }

    public static boolean isTestVersion() {
        return WNBaseApplication.getInstance().isTestMode();
    }

    /**
     * The package's versionCode, or 0 if the package info can't be read.
     */
    public static int getTestVersion() {
        Context context = WNBaseApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
