/*
 * Request for one page of an index query. All fields are plain getters and setters, with no checks
 * or defaults here.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A page of documents of an index: the fields to return, equality filters (a list value means any of them),
 * page number from 1 and page size.
 */
public class FieldQueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexName;
    /**
     * An empty or null list is passed on unchanged; nothing here replaces it.
     */
    private List<String> selectFields;
    private Map<String, Object> filters;
    /**
     * Boxed Integer, so an unset page number or size stays null rather than 0. For example, page 3
     * of size 20 begins after the first 40 matches.
     */
    private Integer pageIndex;
    private Integer pageSize;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, Object> filters) {
        this.filters = filters;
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
}
