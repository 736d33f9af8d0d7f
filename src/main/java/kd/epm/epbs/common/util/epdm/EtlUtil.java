package kd.epm.epbs.common.util.epdm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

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

    /** The lower-cased column names of the data-model fields marked unique. */
    public static Set<String> getPkFields(DynamicObjectCollection fields) {
        Set<String> pk = new TreeSet<>();
        for (DynamicObject f : fields) {
            if (D.x(f.getString(EpdmDmPresetEnum.isunique.s()))) {
                pk.add(f.getString(EpdmDmPresetEnum.field.s()).toLowerCase(Locale.ROOT));
            }
        }
        return pk;
    }

    /** The system key of a row: the hash of its unique-field values, taken in the fields' name order. */
    public static String getSysPrimaryKey(Set<String> unique, Map<String, Object> rowMap) {
        StringBuilder sb = new StringBuilder();
        for (String f : new TreeSet<>(unique)) {
            sb.append(rowMap.get(f)).append('\u0001');
        }
        return hash(new String[]{sb.toString()})[0];
    }
}
