package merchant.cache;

import android.content.Context;

import java.io.File;

import merchant.util2.StorageUtil;

/** The HTTP response cache on disk: the "data-cache" folder of HttpDataService.createDefaultCache. */
public class CacheStore {

    private final Context context;

    public CacheStore(Context context) {
        this.context = context;
    }

    /**
     * Deletes every file in the folder; the folder itself stays.
     */
    public void removeAll() {
        File[] files = StorageUtil.getSubCacheDir(context, "data-cache").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
