/*
 * Holds one page of an index query result together with the total number of matches and pages.
 * Nothing here computes totalPages from total and pageSize; for example, 45 matches at page size
 * 20 make three pages of 20, 20 and 5.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A page of documents with the total number of matches and pages.
 */
public class FieldQueryResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexName;
    /**
     * A long, so a count beyond the int range fits here, while totalPages is an int.
     */
    private long total;
    /**
     * Boxed, so the page number and size may stay null when the answer omits them.
     */
    private Integer pageIndex;
    private Integer pageSize;
    private int totalPages;
    private List<Map<String, Object>> records;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public void setRecords(List<Map<String, Object>> records) {
        this.records = records;
    }
}
