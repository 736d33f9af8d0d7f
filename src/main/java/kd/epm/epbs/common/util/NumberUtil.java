/*
 * Turns text and objects into int or BigDecimal values, and checks for plain digit strings.
 */
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

/**
 * Number conversions.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * The integer part of a decimal text, e.g. "2" or "2.9" gives 2; other text throws
     * NumberFormatException.
     */
    public static int toInt(String text) {
        // intValue truncates toward zero, so "-2.9" gives -2, and "1e3" gives 1000.
        return new BigDecimal(text.trim()).intValue();
    }

    /**
     * True for a non-empty text of the digits 0-9 only.
     */
    public static boolean isDigits(String text) {
        return org.apache.commons.lang3.math.NumberUtils.isDigits(text);
    }

    /**
     * Null or blank gives 0; a number or a decimal text gives its exact value.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        // Going through toString keeps a Double 0.1 as 0.1 rather than its binary expansion;
        // non-numeric text throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }
}
