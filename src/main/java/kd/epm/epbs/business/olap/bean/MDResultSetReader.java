package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.olap.ISqlLazyFilter;

/**
 * Streams a cube query result. The server gives each row as measures, then dimensions; rows
 * come out as dimensions, then measures. A row whose first measure is null is skipped unless
 * nulls are included, and so is a row the checker, a column filter or the row filter rejects.
 */
public class MDResultSetReader implements IMDResultSet, Serializable {

    private static final long serialVersionUID = 1L;

    protected transient CellSetResultSet cs;
    protected MDResultSetMetaData metaData;
    protected Row row;
    protected boolean hasNextRow;

    @Override
    public void populate(CellSetResultSet rs) {
        this.cs = rs;
        this.metaData = new MDResultSetMetaData();
        rs.getMetaData().forEach(metaData::addColumnMeta);
        this.row = new Row(metaData);
    }

    @Override
    public boolean next() {
        hasNextRow = false;
        while (cs.getOlapDataReader().next()) {
            row.reSetValues();
            if (fill(row)) {
                hasNextRow = true;
                break;
            }
        }
        return hasNextRow;
    }

    /** The next row as a row of its own, or null at the end. */
    public Row nextAndReturn() {
        hasNextRow = false;
        while (cs.getOlapDataReader().next()) {
            Row r = new SimpleRow(metaData);
            if (fill(r)) {
                hasNextRow = true;
                return r;
            }
        }
        return null;
    }

    /** The next row as the server gives it (measures first), or null at the end. */
    public Object[] nextAndReturnArray() {
        hasNextRow = false;
        while (cs.getOlapDataReader().next()) {
            Object[] values = new Object[metaData.getColumCount()];
            cs.getOlapDataReader().getValues(values);
            if (values[0] != null || cs.isIncludeNull()) {
                hasNextRow = true;
                return values;
            }
        }
        return null;
    }

    private boolean fill(Row target) {
        Object[] values = new Object[metaData.getColumCount()];
        cs.getOlapDataReader().getValues(values);
        if (values[0] == null && !cs.isIncludeNull()) {
            return false;
        }
        int measureCount = cs.getMeasures().size();
        for (int i = measureCount; i < values.length; i++) {
            target.addColumnValue(values[i]);
        }
        for (int i = 0; i < measureCount; i++) {
            target.addMeasureValue(values[i]);
        }
        if (!isValidated(cs.getModelNum(), target, cs.getDataChecker())) {
            return false;
        }
        Map<String, Set<ISqlLazyFilter>> lazyFilters = cs.getLazyFilters();
        if (lazyFilters != null && !lazyFilters.entrySet().stream().allMatch(e ->
                e.getValue().stream().anyMatch(f -> f.filter(target.getString(e.getKey()))))) {
            return false;
        }
        return cs.getRowLazyFilter() == null || cs.getRowLazyFilter().isMatched(false, target);
    }

    @Override
    public Row getRow() {
        return row;
    }

    public CellSetResultSet getCs() {
        return cs;
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public void close() {
        if (cs != null && cs.getOlapDataReader() != null) {
            cs.getOlapDataReader().close();
        }
    }
}
