/*
 * Splits a combined trace id by dropping its fixed-width command suffix.
 */
package kd.epm.epbs.business.rules.trace;

/**
 * OLAP trace ids of combined commands: the log's unique id followed by an eight-digit command number.
 */
public class OlapComTraceUtil {

    public static final int COMMAND_DIGITS = 8;

    private OlapComTraceUtil() {
    }

    /**
     * The unique id part of an OLAP trace id: all but its last eight digits.
     */
    public static Long subUniqueidFromOlap(String olapTraceId) {
        // Example: "4200000017" loses "00000017" and gives 42. An id of eight characters or fewer
        // throws, because the substring or the parse fails.
        return Long.valueOf(olapTraceId.substring(0, olapTraceId.length() - COMMAND_DIGITS));
    }
}
