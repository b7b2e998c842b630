/*
 * Computes the MD5 of bytes and returns it as lower-case hex. A string is encoded as UTF-8 first,
 * and the other methods all lead to hexDigest.
 */
package com.wn.wnbase.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex digits (callers upper-case them for payment signs). */
public class DigestUtil {

    public static String hexDigest(byte[] data) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(32);
        for (byte b : md5.digest(data)) {
            // The high nibble goes first. The mask drops sign extension: byte 0xF3 shifted right
            // by 4 is -1, and masked it gives 15, that is "f". Byte 0x0A gives "0a", so each byte
            // yields two digits.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    public static String digest(byte[] data) {
        return hexDigest(data);
    }

    /**
     * The text is digested as UTF-8.
     */
    public static String digest(String text) {
        return hexDigest(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String encode(byte[] data) {
        return hexDigest(data);
    }

    public static String encode(String text) {
        return digest(text);
    }
}
