package merchant.keygen;

/**
 * Maps a cache key to the file name that FileCache uses under its directory.
 */
public interface KeyGenerator {

    /**
     * Generates key from given string.
     * @param string any string.
     * @return the generated key.
     */
    String generateKey(String string);
}
