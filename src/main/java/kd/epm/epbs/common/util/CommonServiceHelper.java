package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small common helpers.
 */
public class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /** The throwable's stack trace as text. */
    public static String getStackTraceStr(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
