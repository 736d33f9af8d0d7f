// Stand-in for the host's time service: the current time, or the fixed time a run's seed names.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private static volatile Date fixed;

    public static Date now() {
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** The host's own: fixes "now" for a run (null = the clock). */
    public static void setNow(Date date) {
        fixed = date;
    }
}
