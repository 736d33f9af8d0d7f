/*
 * A pageable result. current and size say which slice was asked for, records hold that slice, and
 * total counts all matches; whoever runs the query sets each of them separately. Nothing here
 * checks that records fit size or that total is at least the number of records.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of records with the total number of records in all pages.
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a page with no results reads as empty rather than null, unless
     * setRecords is given null.
     */
    private List<T> records = new ArrayList<>();
    private long total;
    private int current;
    private int size;

    public Page() {
    }

    public Page(int current, int size) {
        this.current = current;
        this.size = size;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
