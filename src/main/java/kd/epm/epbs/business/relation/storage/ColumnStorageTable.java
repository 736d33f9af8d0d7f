/*
 * Keeps a table as parallel column stores: group columns and measure columns, each an
 * IColumnStorage over Object. Columns are registered with addGroupColumn or addMeasureColumn, then
 * filled one row at a time by addMultiMeasureByRow, which is what keeps every column at one
 * length. Name lookups return the live column.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A table stored by column: group (dimension) columns and measure columns, all of one row count.
 */
public class ColumnStorageTable {

    private final String tableName;
    private final List<IColumnStorage<Object>> groupColumns = new ArrayList<>();
    private final List<IColumnStorage<Object>> measureColumns = new ArrayList<>();

    public ColumnStorageTable() {
        this(null);
    }

    public ColumnStorageTable(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public int getRowCount() {
        // The row count is read from the first group column, or from the first measure column when
        // there are no group columns. A table with no columns has 0 rows.
        List<IColumnStorage<Object>> cols = groupColumns.isEmpty() ? measureColumns : groupColumns;
        return cols.isEmpty() ? 0 : cols.get(0).size();
    }

    /** The group or measure column of that name, null when there is none. */
    public IColumnStorage<Object> getColumnByName(String name) {
        // Group columns are searched first, so a name present in both lists returns the group
        // column.
        for (IColumnStorage<Object> c : groupColumns) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        for (IColumnStorage<Object> c : measureColumns) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Columns of any element type are held as Object columns, so callers must pass values that
     * suit each column.
     */
    @SuppressWarnings("unchecked")
    public void addGroupColumn(IColumnStorage<?> column) {
        groupColumns.add((IColumnStorage<Object>) column);
    }

    @SuppressWarnings("unchecked")
    public void addMeasureColumn(IColumnStorage<?> column) {
        measureColumns.add((IColumnStorage<Object>) column);
    }

    public List<IColumnStorage<Object>> getGroupColumns() {
        return groupColumns;
    }

    public List<IColumnStorage<Object>> getMeasureColumns() {
        return measureColumns;
    }

    /** Appends one row: the group values, then the measure values, in column order (the arrays are not kept). */
    public void addMultiMeasureByRow(Object[] groups, Object[] measures) {
        // groups needs an entry per group column and measures one per measure column. Extra
        // entries are ignored, while too few throw ArrayIndexOutOfBoundsException after the
        // earlier columns have already been appended to.
        for (int i = 0; i < groupColumns.size(); i++) {
            groupColumns.get(i).add(groups[i]);
        }
        for (int i = 0; i < measureColumns.size(); i++) {
            measureColumns.get(i).add(measures[i]);
        }
    }
}
