/*
 * Passes text through StringCipher.crypt under a key that the constructor replaces with its
 * Base64Coder encoding, so both methods use that encoded form. Decryption then Base64-decodes the
 * cipher output into a String.
 */
package merchant.secure;

import merchant.codec.Base64Coder;
import merchant.codec.StringCipher;
import merchant.codec.TextUtil;

public class SecureText {
    private String key = "XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H";

    public SecureText() {
        this.key = (Base64Coder.encodeToString(this.key.getBytes(), 0));
    }
    public String encryptText(String text) {
        return StringCipher.crypt(this.key, text);
    }

    public String decryptText(String text) {
        String str = StringCipher.crypt(this.key, text);
        if (!TextUtil.isEmpty(str)) {
            try {
                String result = new String(Base64Coder.decode(str, 0));
                return result;
            } catch (IllegalArgumentException e) {
            }
        }
        // Reached when the cipher output is empty or Base64Coder.decode rejects it.
        return null;
    }
}
