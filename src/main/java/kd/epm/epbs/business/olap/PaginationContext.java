/*
 * Holds the paging state of a cube query as plain fields. Paging counts as on only once an offset
 * is set; the page size alone does not turn it on.
 */
package kd.epm.epbs.business.olap;

import java.io.Serializable;

/**
 * Server-side paging of a cube query: the first row to read, the page size, the server session
 * of the earlier pages and what the server does with that session ("KEEP", "ALWAYS_CLEANUP",
 * "CLEANUP_IF_EMPTY").
 */
public class PaginationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long offset;
    /**
     * Defaults to 0 until it is set.
     */
    private int pageSize;
    private String sessionId;
    /**
     * Starts as "KEEP", so the session is kept unless another policy is set.
     */
    private String sessionCleanupPolicy = "KEEP";

    /** Paging is on once an offset is given. */
    public boolean isPaginationEnabled() {
        // An offset of 0L already enables paging; only null turns it off.
        return offset != null;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionCleanupPolicy() {
        return sessionCleanupPolicy;
    }

    public void setSessionCleanupPolicy(String sessionCleanupPolicy) {
        this.sessionCleanupPolicy = sessionCleanupPolicy;
    }
}
