/*
 * Captures printStackTrace output in a string, including the cause chain and suppressed
 * exceptions.
 */
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The throwable with its stack trace and causes, as text. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
