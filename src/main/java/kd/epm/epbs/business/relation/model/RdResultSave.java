/*
 * Immutable outcome of an IRdSaveService call. RdServiceFactory builds it either as ok with a null
 * message and the row count, or as not ok with the exception message and a count of 0.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;

/**
 * Outcome of a relational-model save: ok with the count of rows written, or the failure message.
 */
public class RdResultSave implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean ok;
    private final String message;
    private final int count;

    public RdResultSave(boolean ok, String message, int count) {
        this.ok = ok;
        this.message = message;
        this.count = count;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }

    public int getCount() {
        return count;
    }
}
