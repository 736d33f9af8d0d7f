/*
 * Bundles what a relational-model save carries besides the store itself. modelId and bizModel are
 * fixed by the public constructor and are read by RdServiceFactory to find the business model.
 * rdRows and customFilter drive what is written or updated. The trace-event fields are plain
 * properties with no logic here.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.EventTypeEnum;

/**
 * What a relational-model save carries besides its rows: the model and business model, the scope filter,
 * and the trace event it logs (type, source, operation, description, changed fields, log id).
 */
public class RdSaveComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    /** The business model's id or number, as the caller knows it. */
    private Object bizModel;
    /**
     * For a rule save, this filters the update and selects the stored rows to validate; the row
     * save never reads it.
     */
    private EPDMFilter customFilter;
    private EventTypeEnum eventTypeEnum;
    private Long sourceId;
    private String opName;
    private Object opDesc;
    private Map<String, Set<Long>> updateFieldMap;
    private String logId;
    /**
     * The row save treats a null list as empty.
     */
    private List<RdRow> rdRows;

    /** For readers that rebuild it from its properties. */
    protected RdSaveComInfo() {
    }

    /**
     * modelId and bizModel have no setters. The protected constructor leaves both null for readers
     * to fill.
     */
    public RdSaveComInfo(Long modelId, Object bizModel) {
        this.modelId = modelId;
        this.bizModel = bizModel;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getBizModel() {
        return bizModel;
    }

    public EPDMFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(EPDMFilter customFilter) {
        this.customFilter = customFilter;
    }

    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

    public void setEventTypeEnum(EventTypeEnum eventTypeEnum) {
        this.eventTypeEnum = eventTypeEnum;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public Object getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(Object opDesc) {
        this.opDesc = opDesc;
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public List<RdRow> getRdRows() {
        return rdRows;
    }

    public void setRdRows(List<RdRow> rdRows) {
        this.rdRows = rdRows;
    }
}
