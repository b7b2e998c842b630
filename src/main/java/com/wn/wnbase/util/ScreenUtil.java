/*
 * Screen helpers. getDensity re-reads the default display's metrics into a shared static field on
 * every call. getPixelSize converts a dimension resource to whole pixels.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {

    private static DisplayMetrics metrics;

    private static void updateMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
    }

    public static float getDensity(Context context) {
        updateMetrics(context);
        return metrics.density;
    }

    public static int getPixelSize(Context context, int dimenId) {
        // getDimensionPixelSize rounds the dimension to an integer pixel count.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

}
