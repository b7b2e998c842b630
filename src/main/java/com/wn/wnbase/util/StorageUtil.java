package com.wn.wnbase.util;

import android.content.Context;

import java.io.File;

/** The app's working folders (camera and cropped images, temp sound files), all in the cache dir. */
public class StorageUtil {

    /**
     * The external cache dir when storage is mounted, otherwise the internal one.
     */
    public static File getCacheDir(Context context) {
        return merchant.util2.StorageUtil.getCacheDir(context);
    }

    public static File getStorageDir(Context context) {
        return getCacheDir(context);
    }

    public static File getCacheDirectory(Context context) {
        return getCacheDir(context);
    }

    /**
     * A named folder in the cache dir, or the cache dir itself if the folder can't be created.
     */
    public static File getCacheDirectory(Context context, String name) {
        return merchant.util2.StorageUtil.getSubCacheDir(context, name);
    }

    public static File getTempDir(Context context) {
        return getCacheDir(context);
    }

    public static File getTempDirectory(Context context) {
        return getCacheDir(context);
    }
}
