/*
 * Writes one info line for each measured operation with its number, time, cost and labels.
 */
package kd.epm.epbs.common.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reports how long a business operation took, with its labels, to the log.
 */
public class BizMetricsServiceHelper {

    private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

    private BizMetricsServiceHelper() {
    }

    /** time is when the operation ran (now when null); cost is in milliseconds. */
    public static void metrics(String number, Date time, Map<String, ?> labels, long cost) {
        // For example, number "save", a time of 1000 ms since the epoch, a cost of 25 and labels
        // {k=v} give "metrics save at 1000 cost 25ms {k=v}".
        log.info("metrics " + number + " at " + (time == null ? new Date() : time).getTime() + " cost " + cost
                + "ms " + labels);
    }
}
