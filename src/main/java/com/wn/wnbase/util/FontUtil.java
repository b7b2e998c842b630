/*
 * Caches typefaces by asset path in a static map, so each font file is read from the assets once
 * per process.
 */
package com.wn.wnbase.util;

import android.graphics.Typeface;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.HashMap;
import java.util.Map;

/** Typefaces loaded from the app's assets, each path loaded once and then reused. */
public class FontUtil {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Synchronized because the shared HashMap is both read and written here.
     */
    public static synchronized Typeface getTypeface(String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(WNBaseApplication.getInstance().getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
