/*
 * The numeric readers i, l and d all go through n, which builds a BigDecimal that they then
 * narrow; x reads a truth value, format writes a date by pattern, and toDate parses strictly,
 * trying fixed patterns in turn.
 */
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lenient value conversions: text keeps null, numbers read null as zero.
 */
public class D {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * intValue drops the fraction and keeps the low 32 bits, so "12.9" gives 12 and a too-large
     * value wraps.
     */
    public static int i(Object o) {
        return o == null ? 0 : n(o).intValue();
    }

    public static long l(Object o) {
        return o == null ? 0L : n(o).longValue();
    }

    public static double d(Object o) {
        return o == null ? 0D : n(o).doubleValue();
    }

    /** Null and blank text give zero; other non-numeric values throw NumberFormatException. */
    public static BigDecimal n(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Any other type is read through toString, so Integer 5 becomes "5" and then 5, while
        // "abc" throws.
        String text = o.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** True for Boolean true, "true", "1" and non-zero numbers. */
    public static boolean x(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0D;
        }
        String text = o.toString().trim();
        // Other text, such as "yes" or "2", gives false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The first of the usual patterns that reads the text; null when none does. */
    public static Date toDate(String text) {
        // The longest pattern comes first because parse need not consume the whole text: the
        // date-only pattern would accept a timestamp and drop its time.
        for (String pattern : DATE_PATTERNS) {
            Date date = toDate(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    public static Date toDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects a month 13 instead of rolling it into the next year.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            // Null lets the pattern loop go on to the next pattern.
            return null;
        }
    }
}
