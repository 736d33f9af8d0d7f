/*
 * Carries what reading a trace log gives for one value: event type, description text, time and
 * user of the change, operation name, trace id and object id. All fields are plain getters and
 * setters with no checks. An unset objectId reads 0, while the other fields read null.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Date;

import kd.epm.epbs.common.enums.EventTypeEnum;

/**
 * What the trace log says about the last change of a value: event type, operation, user, date.
 */
public class TraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private EventTypeEnum eventType;
    private String traceDesc;
    /**
     * Date is mutable and is stored as given, so changing the passed object afterwards changes
     * this record too.
     */
    private Date opDate;
    private String opUser;
    private String opName;
    private String traceId;
    private long objectId;

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public String getTraceDesc() {
        return traceDesc;
    }

    public void setTraceDesc(String traceDesc) {
        this.traceDesc = traceDesc;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public String getOpUser() {
        return opUser;
    }

    public void setOpUser(String opUser) {
        this.opUser = opUser;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }
}
