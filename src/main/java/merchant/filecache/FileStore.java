package merchant.filecache;

import java.io.File;

/**
 * FileStore that provides files access with Key.
 */
public interface FileStore {

    /**
     * Returns the file that is specified by the given {@code key} in this
     * store.
     * @param key the key of the file.
     * @return Returns the {@code File} object which represents a file in
     * file system.
     */
    File getFile(String key);

    /**
     * Puts a file into this store.
     * @param key key with which the specified file is to be associated
     * @param file the file to be hashed by the specified key.
     */
    void put(String key, File file);
}
