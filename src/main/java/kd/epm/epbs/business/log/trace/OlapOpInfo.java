/*
 * Groups what identifies a traced OLAP operation: the operation type, the target it acted on, and
 * the target's record number. OlapTraceLog builds one through its three-argument constructor, and
 * every field can still be set afterwards.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * Operation, operation target and the target's record number of an OLAP trace log.
 */
public class OlapOpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IOlapOpType opType;
    private IOlapOpTarget opTarget;
    /**
     * Kept as text; nothing here checks it against the target.
     */
    private String opTargetNum;

    public OlapOpInfo(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.opType = opType;
        this.opTarget = opTarget;
        this.opTargetNum = opTargetNum;
    }

    public IOlapOpType getOpType() {
        return opType;
    }

    public void setOpType(IOlapOpType opType) {
        this.opType = opType;
    }

    public IOlapOpTarget getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(IOlapOpTarget opTarget) {
        this.opTarget = opTarget;
    }

    public String getOpTargetNum() {
        return opTargetNum;
    }

    public void setOpTargetNum(String opTargetNum) {
        this.opTargetNum = opTargetNum;
    }
}
