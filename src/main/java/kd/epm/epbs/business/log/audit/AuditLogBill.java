/*
 * A serializable bean for one row of the audit log list. OlapAuditService.searchFrom fills it from
 * a search hit and adds the two descriptions from the list function; the other fields are copied
 * as stored.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;

/**
 * One OLAP audit log as the log list shows it.
 */
public class AuditLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parsed from the stored value's text, so it is null only when the hit has no modelId.
     */
    private Long modelId;
    private String cube;
    private String userName;
    /**
     * Kept as the formatted text stored in the log, not as a date.
     */
    private String opTime;
    private String opType;
    /**
     * Filled from the list function; null when the type code is unknown to it.
     */
    private String opTypeDesc;
    private String opTarget;
    /**
     * The target as logged, or "" when none was logged.
     */
    private String opTargetDesc;
    private String formId;
    /**
     * Taken from the stored value's string form, whatever its type.
     */
    private String traceId;
    private String content;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpTime() {
        return opTime;
    }

    public void setOpTime(String opTime) {
        this.opTime = opTime;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpTypeDesc() {
        return opTypeDesc;
    }

    public void setOpTypeDesc(String opTypeDesc) {
        this.opTypeDesc = opTypeDesc;
    }

    public String getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(String opTarget) {
        this.opTarget = opTarget;
    }

    public String getOpTargetDesc() {
        return opTargetDesc;
    }

    public void setOpTargetDesc(String opTargetDesc) {
        this.opTargetDesc = opTargetDesc;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
