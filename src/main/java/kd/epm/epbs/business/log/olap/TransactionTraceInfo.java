/*
 * One row of a transaction trace answer, filled by OlapOpLogHelper from the JSON fields traceId
 * and time.
 */
package kd.epm.epbs.business.log.olap;

import java.io.Serializable;

/**
 * One cube transaction that wrote a cell: its trace id and when it ran.
 */
public class TransactionTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long traceId;
    /**
     * Kept as the server's text, not parsed into a date.
     */
    private String time;

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
