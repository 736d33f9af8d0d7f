package kd.epm.epbs.common.util;

/**
 * Id helpers: an id is absent when it is null, zero or blank.
 */
public class IDUtils {

    public static long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /** As toLong, but a referenced object (a loaded reference field) gives its id. */
    public static long toLong2(Object id) {
        return toLong(id instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) id).getPkValue() : id);
    }

    public static boolean isNull(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String text = id.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return id != null && id != 0L;
    }

    public static String toString(Object id) {
        return id == null ? null : id.toString();
    }
}
