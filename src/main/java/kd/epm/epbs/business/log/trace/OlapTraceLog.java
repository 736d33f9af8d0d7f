/*
 * Holds one OLAP trace as a mutable bean. The operation info can be built at construction, while
 * the unique id, extra info and call trace are set afterwards.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * What the request cache keeps about one OLAP trace: unique id, extra info, call trace and operation info.
 */
public class OlapTraceLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until set; TraceOpLogService looks logs up by a uniqueid column of the
     * same kind.
     */
    private Long uniqueId;
    private String extInfo;
    private String threadTrace;
    private OlapOpInfo olapOpInfo;

    /**
     * Leaves every field null, including the operation info, until setters fill them.
     */
    public OlapTraceLog() {
    }

    /**
     * Wraps the three values in a new OlapOpInfo; the other fields stay null.
     */
    public OlapTraceLog(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.olapOpInfo = new OlapOpInfo(opType, opTarget, opTargetNum);
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getThreadTrace() {
        return threadTrace;
    }

    public void setThreadTrace(String threadTrace) {
        this.threadTrace = threadTrace;
    }

    public OlapOpInfo getOlapOpInfo() {
        return olapOpInfo;
    }

    public void setOlapOpInfo(OlapOpInfo olapOpInfo) {
        this.olapOpInfo = olapOpInfo;
    }
}
