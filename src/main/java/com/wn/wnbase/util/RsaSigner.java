/*
 * Signs text with SHA1withRSA using a Base64 PKCS#8 private key and returns the Base64 signature,
 * or null when any step, such as decoding the key, throws.
 */
package com.wn.wnbase.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    public static String sign(String plain, String key) {
        String signature = null;
        try {
            PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(
                    android.util.Base64.decode(key, android.util.Base64.DEFAULT));
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = rsa.generatePrivate(pkcs8);
            Signature signatureAlgo = Signature.getInstance("SHA1WithRSA");
            signatureAlgo.initSign(privateKey);
            signatureAlgo.update(plain.getBytes("UTF-8"));
            byte[] signedContent = signatureAlgo.sign();
            // NO_WRAP keeps the encoded signature on one line with no trailing newline.
            signature = android.util.Base64.encodeToString(signedContent, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }
}
