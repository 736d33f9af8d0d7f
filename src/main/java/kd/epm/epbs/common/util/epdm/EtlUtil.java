package kd.epm.epbs.common.util.epdm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the ETL jobs.
 */
public final class EtlUtil {

    private EtlUtil() {
    }

    /** The MD5 of each text, as 32 lower-case hex digits (null stays null); used as stable algo keys. */
    public static String[] hash(String[] texts) {
        String[] result = new String[texts.length];
        try {
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    byte[] d = MessageDigest.getInstance("MD5").digest(texts[i].getBytes(StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder(32);
                    for (byte b : d) {
                        sb.append(String.format("%02x", b));
                    }
                    result[i] = sb.toString();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
