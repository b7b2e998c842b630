/*
 * Base for file caches that map a key through a KeyGenerator to a file name inside one directory,
 * leaving put to subclasses.
 */
package merchant.filecache;

import java.io.File;

import merchant.config.Defaults;
import merchant.keygen.KeyGenerator;

/**
 * The base implementation of files cache.
 *
 */
public abstract class FileCache implements FileStore {

    protected final File directory;
    private final KeyGenerator keyGenerator;

    public FileCache(File directory, KeyGenerator keyGenerator) {
        this.directory = directory;
        this.keyGenerator = keyGenerator;
    }

    @Override
    public File getFile(String key) {
        // The returned File is only a path; it is neither created nor checked for existence here.
        key = keyGenerator.generateKey(key);
        return new File(directory, key);
    }

    protected static KeyGenerator defaultKeyGenerator() {
        return Defaults.keyGenerator();
    }

    protected static long now() {
        return System.currentTimeMillis();
    }
}
