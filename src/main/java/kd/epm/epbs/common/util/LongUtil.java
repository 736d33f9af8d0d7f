/*
 * Tells whether text or an id holds a usable long, and turns loose values into longs, with 0
 * standing for "no id".
 */
package kd.epm.epbs.common.util;

/** Long ids from text or objects. */
public class LongUtil {

    /** Whether the text is a whole number that fits a long. */
    public static boolean isvalidLong(String text) {
        // Surrounding blanks are trimmed, so " 42 " counts, while "9223372036854775808" overflows
        // parseLong and gives false.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the id is set: not null and not 0. */
    public static boolean isvalidLong(Long id) {
        return id != null && id != 0L;
    }

    /** Null, empty or non-numeric gives 0. */
    public static Long toLong(Object value) {
        // Numbers take longValue, so 2.9 becomes 2 without going through text.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null && isvalidLong(value.toString()) ? Long.valueOf(value.toString().trim()) : 0L;
    }
}
