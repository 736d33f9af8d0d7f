// Stand-in for the host's time service: the current time, or a clock that runs on from the time a run's seed names.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class TimeServiceHelper {

    private static volatile long offset;
    private static final AtomicLong LAST = new AtomicLong(Long.MIN_VALUE);

    /** The time now; each reading at least a millisecond after the one before, as the work between takes time. */
    public static Date now() {
        long t = System.currentTimeMillis() + offset;
        return new Date(LAST.updateAndGet(last -> Math.max(last + 1, t)));
    }

    /** The host's own: sets the clock to this time for a run, from where it moves on (null = the clock). */
    public static void setNow(Date date) {
        offset = date == null ? 0 : date.getTime() - System.currentTimeMillis();
        LAST.set(Long.MIN_VALUE);
    }
}
