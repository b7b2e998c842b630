package merchant.lrucache;

import java.io.File;

import merchant.filecache.FileCache;
import merchant.keygen.KeyGenerator;

/**
 * A file cache that in fact not buffers any data.
 *
 */
public class NoopFileCache extends FileCache {

    public NoopFileCache(File directory) {
        this(directory, defaultKeyGenerator());
    }

    public NoopFileCache(File directory, KeyGenerator keyGenerator) {
        super(directory, keyGenerator);
    }

    /**
     * Stores nothing and never prunes; getFile still maps keys to paths under directory.
     */
    @Override
    public void put(String key, File file) {
    }
}
