/*
 * A serializable bean holding the conditions that OlapAuditService.searchFrom reads. The model,
 * cube, user, time range and operation types narrow the search, and history picks the index. The
 * list function is the only behaviour it carries: it builds the operation type clause and the
 * descriptions, and it is created on first use when none was set.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.epm.epbs.business.log.CommonOlapLogListFunction;

/**
 * Conditions of an OLAP log search. Unset conditions are not applied; the list function decides how
 * operation types are filtered and described.
 */
public class AuditLogQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String cube;
    private String userName;
    /**
     * Inclusive lower bound on opTime; null leaves the range open at this end.
     */
    private Date startTime;
    private Date endTime;
    private List<String> opTypes;
    private String transactionTag;
    private boolean history;
    /**
     * Transient, so a deserialized copy has none and falls back to the common function.
     */
    private transient CommonOlapLogListFunction listFunction;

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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public List<String> getOpTypes() {
        return opTypes;
    }

    public void setOpTypes(List<String> opTypes) {
        this.opTypes = opTypes;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    /** Whether the old-version log store is searched. */
    public boolean isHistory() {
        return history;
    }

    /**
     * searchFrom overwrites this with its own history argument, so a value set beforehand does not
     * decide the search.
     */
    public void setHistory(boolean history) {
        this.history = history;
    }

    /** The list function in use; the common one when none is set. */
    public CommonOlapLogListFunction getListFunction() {
        if (listFunction == null) {
            listFunction = new CommonOlapLogListFunction();
        }
        return listFunction;
    }

    public void setListFunction(CommonOlapLogListFunction listFunction) {
        this.listFunction = listFunction;
    }
}
