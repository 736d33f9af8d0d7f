// Stand-in for the host's trace id helper: a hex trace id as a number.
package kd.bos.trace.util;

public class TraceIdUtil {

    public static long hexToId(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
