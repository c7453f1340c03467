/*
 * Decrypts the server's encrypted texts with AES-CBC. Both key and IV are derived by hashing the
 * given texts. Cipher failures reach callers as an unchecked IllegalArgumentException.
 */
package hd;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's protocol cipher: tunnel data, configs and ray links come from the server encrypted.
 */
public class CryptoUtils {

    /**
     * AES/CBC/PKCS5Padding. The key is the SHA-256 of the key text and the IV the MD5 of the iv
     * text; data is Base64 and the result UTF-8 text. Bad data or a wrong key throws.
     */
    public static String decrypt(String key, String data, String iv) {
        try {
            // SHA-256 always yields 32 bytes, so any key text, of any length, becomes an AES-256
            // key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // MD5 yields 16 bytes, the AES block size that a CBC IV must have.
            byte[] ivBytes = MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            // A wrong key usually shows up as a padding failure in doFinal. Invalid Base64 makes
            // Base64.decode throw IllegalArgumentException itself, outside the catch below.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Unchecked, so callers need no throws clause; the original exception stays attached
            // as the cause.
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }

    /**
     * Hands its argument on: the text it is given hides something of the original maker's, and
     * this build has no decoder for it.
     */
    public static String decode(String str) {
        return str;
    }
}
