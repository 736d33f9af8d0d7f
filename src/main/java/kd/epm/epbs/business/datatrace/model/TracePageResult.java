/*
 * Carries one page of trace rows with its paging figures: the total, the page number and the page
 * size. The rows list is never null, because both the constructor and the setter replace null with
 * an empty list.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class TracePageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set independently of rows, and nothing ties it to rows.size(), so it can count every match
     * while rows holds a single page.
     */
    private int total;

    private int page;

    private int pageSize;

    private List<TraceDataRow> rows;

    public TracePageResult() {
        // Starts as an empty list, so getRows on a bean built with the no-arg constructor never
        // returns null.
        this.rows = Collections.emptyList();
    }

    public TracePageResult(int total, int page, int pageSize, List<TraceDataRow> rows) {
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
        // Collections.emptyList is immutable, so adding to the list that getRows returns for a
        // null-built result throws UnsupportedOperationException.
        this.rows = rows != null ? rows : Collections.emptyList();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<TraceDataRow> getRows() {
        return rows;
    }

    public void setRows(List<TraceDataRow> rows) {
        this.rows = rows != null ? rows : Collections.emptyList();
    }

    @Override
    public String toString() {
        // Prints only the row count, not the rows themselves, so logging a large page stays short.
        return "TracePageResult{" +
                "total=" + total +
                ", page=" + page +
                ", pageSize=" + pageSize +
                ", rowCount=" + (rows != null ? rows.size() : 0) +
                '}';
    }
}
