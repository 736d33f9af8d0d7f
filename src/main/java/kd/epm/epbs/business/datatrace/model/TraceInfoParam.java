/*
 * Gathers the details of one trace event before it is logged. The constructors preset the event
 * type and, optionally, the operation name; every other field is filled through setters. The ids
 * are boxed Long, so an unset id, oldId or sourceId stays null and can be told apart from 0. No
 * field is checked or defaulted here.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.EventTypeEnum;

/**
 * One trace event to log. Unset user, date and trace id are taken from the request when the log is built.
 */
public class TraceInfoParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long oldId;
    private EventTypeEnum eventType;
    private String opName;
    /**
     * Typed as Object, so any value can serve as the description; nothing here restricts or
     * converts it.
     */
    private Object opDesc;
    private Date opDate;
    private String userName;
    private String traceId;
    private String olapTraceId;
    private Long sourceId;
    /**
     * Each string key maps to a set of Long ids. The map is kept as the same object, so entries
     * added to it later are still seen through the getter.
     */
    private Map<String, Set<Long>> updateFieldMap;

    public TraceInfoParam() {
    }

    public TraceInfoParam(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public TraceInfoParam(EventTypeEnum eventType, String opName) {
        this.eventType = eventType;
        this.opName = opName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOldId() {
        return oldId;
    }

    public void setOldId(Long oldId) {
        this.oldId = oldId;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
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

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getOlapTraceId() {
        return olapTraceId;
    }

    public void setOlapTraceId(String olapTraceId) {
        this.olapTraceId = olapTraceId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }
}
