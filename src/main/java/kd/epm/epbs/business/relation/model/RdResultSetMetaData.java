/*
 * Names the columns of RdRows by position. RdRow finds a value's column through getColumnName with
 * the same index it uses for values.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Column names of relational-model rows, in row order.
 */
public class RdResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> columns;

    public RdResultSetMetaData(List<String> columns) {
        // The list is copied, so later changes to the caller's list do not shift the names.
        // getColumns still returns this copy itself.
        this.columns = new ArrayList<>(columns);
    }

    public List<String> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int i) {
        return columns.get(i);
    }
}
