/*
 * Holds a table node's settings: the fields offered by its source table or model and the filter
 * rows applied when it is read. Both lists start empty, and their setters turn null into a new
 * empty list, so the getters never return null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A table node: the fields of its source table or model and the filters applied when reading it.
 */
public class TableNodeConfig {
    private List<TableField> tableFields = new ArrayList<>(0);
    private List<SolutionFilterProps> filters = new ArrayList<>(0);

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields == null ? new ArrayList<>(0) : tableFields;
    }

    public List<SolutionFilterProps> getFilters() {
        return filters;
    }

    public void setFilters(List<SolutionFilterProps> filters) {
        this.filters = filters == null ? new ArrayList<>(0) : filters;
    }
}
