/*
 * Holds one source id that is set in the constructor and never changed, since the field is final.
 * As a primitive long it can be 0 but never null.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

/**
 * A source object of a trace log, by id.
 */
public class TraceInfoSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId;

    public TraceInfoSource(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }
}
