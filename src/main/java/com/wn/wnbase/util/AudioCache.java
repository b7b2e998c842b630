package com.wn.wnbase.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import merchant.io.StreamCopier;

/**
 * Size-limited disk cache of downloaded files (voice notes and the like), keyed by their URL or
 * name; the oldest entries go first when it is full.
 */
public class AudioCache {

    private final DiskLruCache cache;

    private AudioCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static AudioCache open(File dir, int appVersion, long maxSize) throws IOException {
        return new AudioCache(DiskLruCache.open(dir, appVersion, 1, maxSize));
    }

    /** The cached file for this key, or null when it is not cached. */
    public CacheEntry get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(DigestUtil.encode(key));
        return snapshot == null ? null : new CacheEntry(snapshot);
    }

    public CacheEntry getEntry(String key) throws IOException {
        return get(key);
    }

    /** A stream that stores the file under this key when it is closed. */
    public OutputStream openOutputStream(String key) throws IOException {
        final DiskLruCache.Editor editor = cache.edit(DigestUtil.encode(key));
        return new FilterOutputStream(editor.newOutputStream(0)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                editor.commit();
                cache.flush();
            }
        };
    }

    /** One cached file, open for reading until closed. */
    public static class CacheEntry {
        private final DiskLruCache.Snapshot snapshot;

        CacheEntry(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream() {
            return snapshot.getInputStream(0);
        }

        public InputStream getStream() {
            return getInputStream();
        }

        public void close() {
            snapshot.close();
        }

        public void release() {
            close();
        }

        /** Copies the cached file into the given file; both streams are closed, also when the copy fails. */
        public void copyTo(File file) throws IOException {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    StreamCopier.copy(getInputStream(), out);
                } finally {
                    out.close();
                }
            } finally {
                close();
            }
        }
    }
}
