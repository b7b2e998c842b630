package com.wn.wnbase.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
    /**
     * Signs the UTF-8 bytes of plain with SHA1withRSA using a Base64 PKCS#8 private key, and
     * returns the signature in Base64. Any exception yields null, so callers must check.
     */
    public static String sign(String plain, String key) {
        String signature = null;
        try {
            PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(
                    Base64Util.decode(key));
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = rsa.generatePrivate(pkcs8);
            Signature signatureAlgo = Signature.getInstance("SHA1WithRSA");
            signatureAlgo.initSign(privateKey);
            signatureAlgo.update(plain.getBytes("UTF-8"));
            byte[] signedContent = signatureAlgo.sign();
            signature = Base64Util.encode(signedContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }
}
