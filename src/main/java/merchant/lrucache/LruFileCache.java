package merchant.lrucache;

import java.io.File;

import merchant.filecache.FileCache;
import merchant.keygen.KeyGenerator;

/**
 * Implements of a file system cache with limited persistence of
 * configured size, and has a "recently accessed" expiration policy
 *
 */
public class LruFileCache extends FileCache {

    private final int maxFileCount;
    private volatile long lastPruneTime;

    public LruFileCache(File directory, int maxFileCount) {
        this(directory, defaultKeyGenerator(), maxFileCount);
    }

    /**
     * Initializes LRU file cache with given initial parameters.
     *
     * @param directory the directory of the cache place.
     * @param keyGenerator key generator of cache files.
     * @param maxFileCount maximum number of cache files in the directory.
     *
     * @throws IllegalArgumentException if {@code maxFileCount} is less than or
     * equal to 0.
     */
    public LruFileCache(File directory, KeyGenerator keyGenerator, int maxFileCount) {
        super(directory, keyGenerator);
        this.maxFileCount = maxFileCount;

        if (maxFileCount <= 0) {
            throw new IllegalArgumentException("MaxFileCount must be a positive number.");
        }
    }

    @Override
    public void put(String key, File file) {
        // The modification time serves as the last-access stamp that prune() orders files by.
        file.setLastModified(now());
        prune();
    }

    @Override
    public File getFile(String key) {
        final File file = super.getFile(key);
        // A lookup also refreshes the stamp, so a file that is read is kept from eviction.
        file.setLastModified(now());
        prune();
        return file;
    }

    private void prune() {
        long lastPruneTime = this.lastPruneTime;
        final long now = System.currentTimeMillis();

        // Prunes at most once per 15 minutes, unless the clock went back.
        if (lastPruneTime < now && lastPruneTime + 15 * 60 * 1000 > now) {
            return;
        }

        // The stamp is set before listing, so a failed or under-limit listing also starts a new
        // 15-minute window.
        this.lastPruneTime = now;

        // list() returns null when the directory is missing or cannot be read.
        String[] filenames = directory.list();
        if (filenames == null) {
            return;
        }

        final int length = filenames.length;

        if (length <= maxFileCount) {
            return;
        }

        int n = 0;
        LruFile first = null;
        // Builds a singly linked list in reverse listing order; n ends equal to length.
        for (int i = 0; i < length; i++) {
            LruFile file = new LruFile(directory, filenames[i]);
            file.next = first;
            first = file;
            n++;
        }

        // Each pass scans the whole list for the oldest stamp and unlinks it, so removing k files
        // costs k full scans.
        while (n > maxFileCount && first != null) {
            LruFile x = first;

            LruFile prev = null;
            LruFile parent = null;
            long lastModified = 0;
            LruFile file = null;
            while (true) {
                long modified = x.lastModified();
                // Strict < keeps the first of equal stamps; parent stays null when the head is the
                // oldest.
                if (file == null || modified < lastModified) {
                    file = x;
                    lastModified = modified;
                    parent = prev;
                }

                LruFile next = x.next;
                if (next == null) {
                    break;
                }
                prev = x;
                x = next;
            }

            // The node is unlinked even if deletion fails or is refused, so each pass shrinks the
            // list by one and the loop ends.
            try {
                file.delete();
            } catch (SecurityException e) {
                // Ignored
            }

            if (parent == null) {
                first = file.next;
            } else {
                parent.next = file.next;
            }
            file.next = null;

            n--;
        }
    }

    /**
     * Adds the extended information for linked list.
     */
    private static class LruFile extends File {
        /**
         * For serialization.
         */
        private static final long serialVersionUID = 243509882811884290L;

        LruFile next;

        public LruFile(File parent, String child) {
            super(parent, child);
        }
    }
}
