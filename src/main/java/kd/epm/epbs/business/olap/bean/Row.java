/*
 * Fills values by appending: `addColumnValue` and `addMeasureValue` both write at size, so callers
 * must add dimensions, then measures, in metadata column order. `reSetValues` rewinds the row
 * before reuse. Lookups by name go through the metadata's column index, and an unknown name yields
 * null. The array grows when more values arrive than the metadata had columns at construction.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * One row of a cube result: dimension members, then measure values, in the column order of
 * the metadata. Members are shared through the result's member dictionary when one is given.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final MDResultSetMetaData metaData;
    private final transient Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberDic;
    protected Object[] values;
    protected int size;

    public Row(MDResultSetMetaData metaData) {
        this(metaData, null);
    }

    public Row(MDResultSetMetaData metaData, Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberDic) {
        this.metaData = metaData;
        this.memberDic = memberDic;
        this.values = new Object[metaData.getColumCount()];
    }

    public void addColumnValue(Object value) {
        if (memberDic != null) {
            MDResultSet.MemberMeta meta = new MDResultSet.MemberMeta(value);
            // Equal members resolve to the entry already in the dictionary, and the row stores
            // what that entry's `get` returns.
            value = memberDic.computeIfAbsent(meta, k -> k).get();
        }
        add(value);
    }

    public void addMeasureValue(Object value) {
        add(value);
    }

    private void add(Object value) {
        if (size == values.length) {
            // Grows one slot at a time, for example when the metadata gained columns after this
            // row was built.
            values = Arrays.copyOf(values, size + 1);
        }
        values[size++] = value;
    }

    /** Empties the row so it can be filled again. */
    public void reSetValues() {
        Arrays.fill(values, null);
        size = 0;
    }

    public void replaceColumnValue(int index, Object value) {
        values[index] = value;
    }

    public int getColIndex(String colName) {
        return metaData.getColIndex(colName);
    }

    public Object getValue(int index) {
        return values[index];
    }

    public Object getOriginalValue(String colName) {
        int index = getColIndex(colName);
        return index < 0 ? null : values[index];
    }

    public String getString(String colName) {
        Object v = getOriginalValue(colName);
        return v == null ? null : v.toString();
    }

    public Date getDate(String colName) {
        return (Date) getOriginalValue(colName);
    }

    public BigDecimal getBigDecimal(String colName) {
        Object v = getOriginalValue(colName);
        // Any value that is not a `BigDecimal` is parsed from its text, so non-numeric text throws
        // `NumberFormatException`.
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public int getInt(String colName) {
        Object v = getOriginalValue(colName);
        // Numbers are truncated by `intValue`. A missing or null value becomes the text "null",
        // which `parseInt` rejects with `NumberFormatException`.
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
    }

    @Override
    public String toString() {
        // Shows only the filled slots, not any trailing empty ones.
        return Arrays.toString(Arrays.copyOf(values, size));
    }
}
