/*
 * Carries one relational-model row as values paired by index with RdResultSetMetaData column
 * names. A row comes from a map (column order taken from the map), from a key alone, or starts
 * empty with values appended in column order. RdServiceFactory reads isOnlyPk to tell deletions
 * from writes, and reads pkId to collect the keys being replaced.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One row of a relational model: values in the order of its metadata, and the row's key (pkId) when known.
 */
public class RdRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RdResultSetMetaData metaData;
    /**
     * Values are only ever appended, so their index must follow the metadata's column order.
     * getValues hands out this live list.
     */
    private final List<Object> values = new ArrayList<>();
    /**
     * pkId is kept apart from the values, so a row built from a map has no key until setPkId is
     * called, even if it has an id column.
     */
    private Long pkId;

    public RdRow(RdResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public static RdResultSetMetaData buildMetaData(List<String> columns) {
        return new RdResultSetMetaData(columns);
    }

    /** A row of the map's entries, in the map's order. */
    public static RdRow buildRow(Map<String, Object> rowMap) {
        RdRow row = new RdRow(buildMetaData(new ArrayList<>(rowMap.keySet())));
        row.values.addAll(rowMap.values());
        return row;
    }

    /** A row holding only its key: the key at pkIndex (when that is a column), every other value null. */
    public static RdRow buildRow(RdResultSetMetaData metaData, Long pkId, int pkIndex) {
        RdRow row = new RdRow(metaData);
        // One null per column is added first, so set at pkIndex has a slot to replace.
        row.values.addAll(Arrays.asList(new Object[metaData.getColumnCount()]));
        // A pkIndex of -1 (no key column) leaves every value null, while pkId still records the
        // key.
        if (pkIndex >= 0 && pkIndex < row.values.size()) {
            row.values.set(pkIndex, pkId);
        }
        row.pkId = pkId;
        return row;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public Object getValue(int i) {
        return values.get(i);
    }

    /** The stored value of the named column, or null when the row has no such column. */
    public Object getOriginalValue(String column) {
        // indexOf matches exact case, so "ENTITY" does not find the column "entity".
        int i = metaData.getColumns().indexOf(column);
        return i < 0 ? null : values.get(i);
    }

    public List<Object> getValues() {
        return values;
    }

    public RdResultSetMetaData getMetaData() {
        return metaData;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    /** True when every value but the key columns (id, fid) is null or the "NULL" placeholder. */
    public boolean isOnlyPk() {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            String column = metaData.getColumnName(i);
            // Example: columns [fid, entity] with values [9, "NULL"] is key-only, but [9, "E1"] is
            // not. A row with no values counts as key-only too.
            if (v != null && !"NULL".equals(v) && !"id".equalsIgnoreCase(column) && !"fid".equalsIgnoreCase(column)) {
                return false;
            }
        }
        return true;
    }
}
