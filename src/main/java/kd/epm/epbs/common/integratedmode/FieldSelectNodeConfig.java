/*
 * Holds the field list of one field-selection node. The list starts empty and setTableFields turns
 * null into a new empty list, so getTableFields never returns null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A field-selection node: the fields it passes on (checked ones).
 */
public class FieldSelectNodeConfig {
    private List<TableField> tableFields = new ArrayList<>(0);

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        // A non-null list is kept by reference, not copied.
        this.tableFields = tableFields == null ? new ArrayList<>(0) : tableFields;
    }
}
