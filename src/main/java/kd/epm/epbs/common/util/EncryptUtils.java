package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding, Base64 text) with the key shared with the management console that pushes
 * datasource settings: system property epbs.aes.key, hashed to 128 bits.
 */
public class EncryptUtils {

    private EncryptUtils() {
    }

    public static String aesEncrypt(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text of a Base64 cipher text; a text that is not one throws. */
    public static String aesDecrypt(String base64) throws GeneralSecurityException {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not an encrypted text", e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        String key = System.getProperty("epbs.aes.key");
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("no key set (epbs.aes.key)");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"));
        return cipher;
    }
}
