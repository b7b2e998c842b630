/*
 * Finds a cache directory, preferring the app's external cache when external storage is mounted
 * and falling back to the internal cache otherwise. A provider picked once at class load by SDK
 * level decides where the external cache lives: Froyo and later use the platform call, and older
 * releases use a path built by hand. Helpers add named subdirectories and .nomedia marker files.
 */
package merchant.util2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class StorageUtil {
    private static CacheDirProvider provider;

    static {
        // The provider is set only here, once at class load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            provider = new ExternalCacheProvider();
        } else {
            provider = new FallbackCacheProvider();
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getCacheDir(Context context) {
        File dir = null;
        if (isExternalStorageMounted()) {
            dir = resolveCacheDir(context);
        }
        // Reached when storage is not mounted, or when the external directory could not be found
        // or created.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    public static File getSubCacheDir(Context context, String name) {
        final File cacheDir = getCacheDir(context);
        final File subCacheDir = new File(cacheDir, name);
        // If the subdirectory can neither be found nor created, the parent cache directory is
        // returned instead, so callers may end up writing there.
        if (subCacheDir.exists() || subCacheDir.mkdirs()) {
            return subCacheDir;
        } else {
            return cacheDir;
        }
    }

    /**
     * An empty .nomedia file tells the Android media scanner to skip the directory; if creating it
     * fails, the error is logged, not thrown.
     */
    public static void createNoMediaFile(File dir) {
        final File noMedia = new File(dir, ".nomedia");
        try {
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (final IOException e) {
            Log.w("StorageUtil", "Can't create \".nomedia\" file in " + dir + ".", e);
        }
    }

    private static File resolveCacheDir(Context context) {
        File dir = provider.getCacheDir(context);
        if (dir == null) {
            Log.w("StorageUtil", "No cache directory.");
        } else if (!dir.exists() && !dir.mkdirs()) {
            Log.w("StorageUtil", "Unable to create external cache directory.");
            // Returning null here makes getCacheDir fall back to internal storage.
            dir = null;
        }
        return dir;
    }

    private static class ExternalCacheProvider extends FallbackCacheProvider {
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public File getCacheDir(Context context) {
            return context.getExternalCacheDir();
        }

    }

    private static class FallbackCacheProvider implements CacheDirProvider {

        @Override
        public File getCacheDir(Context context) {
            return new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                    + context.getPackageName() + "/cache");
        }
    }

    private static interface CacheDirProvider {
        File getCacheDir(Context context);
    }
}
