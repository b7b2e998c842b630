package merchant.config;

import com.wn.wnbase.util.DigestUtil;

import merchant.keygen.KeyGenerator;

/** Defaults for the file caches: a cache key's file name is the MD5 hex of the key. */
public final class Defaults {

    private static final KeyGenerator KEY_GENERATOR = new KeyGenerator() {
        @Override
        public String generateKey(String string) {
            return DigestUtil.encode(string);
        }
    };

    public static KeyGenerator keyGenerator() {
        return KEY_GENERATOR;
    }
}
