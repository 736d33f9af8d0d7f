/*
 * Holds one row id that is set once in the constructor and only read afterwards; the field is
 * final and has no setter.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

/**
 * A data row a trace log touched, by id.
 */
public class TraceInfoEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long dataId;

    public TraceInfoEntry(long dataId) {
        this.dataId = dataId;
    }

    public long getDataId() {
        return dataId;
    }
}
