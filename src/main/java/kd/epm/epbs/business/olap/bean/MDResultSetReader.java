/*
 * Wraps a `CellSetResultSet`. `populate` must run first: it copies the column metadata, adds the
 * Metric member columns and creates the single reused row. `next`, `nextAndReturn` and
 * `nextAndReturnArray` all pull from the same server reader, so mixing them advances one shared
 * cursor. `next` refills the reused `Row`, while `nextAndReturn` builds a fresh `SimpleRow` for
 * each result. `close` releases the server reader.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.olap.ISqlLazyFilter;

/**
 * Streams a cube query result. The server gives each row as measures, then dimensions; rows
 * come out as dimensions, then measures. A row whose first measure is null is skipped unless
 * nulls are included, and so is a row the checker, a column filter or the row filter rejects.
 * When the query reads the Metric dimension, whose members are the measures of the model, each
 * member filtered on gets a column of its own after the measures, holding the first measure's
 * value on the rows of that member.
 */
public class MDResultSetReader implements IMDResultSet, Serializable {

    private static final long serialVersionUID = 1L;

    protected transient CellSetResultSet cs;
    protected MDResultSetMetaData metaData;
    protected Row row;
    protected boolean hasNextRow;
    /** The columns the server gives: dimensions and measures. */
    private int serverColumns;
    /**
     * Index of Metric among the dimensions, or -1 when absent. `fill` uses it to find a row's
     * Metric member at offset measureCount + metricCol in the server values.
     */
    private int metricCol = -1;

    @Override
    public void populate(CellSetResultSet rs) {
        this.cs = rs;
        this.metaData = new MDResultSetMetaData();
        rs.getMetaData().forEach(metaData::addColumnMeta);
        // Read before the Metric columns are added, so it counts exactly the values the server
        // sends per row.
        this.serverColumns = metaData.getColumCount();
        this.metricCol = rs.getDimensions().indexOf("Metric");
        if (metricCol >= 0 && !rs.getMeasures().isEmpty()) {
            // Filter members that already name a column are skipped, so no name gets two columns.
            rs.getFilter("Metric").stream().filter(m -> metaData.getColIndex(m) < 0).forEach(metaData::addColumnMeta);
        }
        this.row = new Row(metaData);
    }

    @Override
    public boolean next() {
        hasNextRow = false;
        while (cs.getOlapDataReader().next()) {
            // The reused row must be emptied before `fill`, because `add` appends at the current
            // size.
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
            Object[] values = new Object[serverColumns];
            cs.getOlapDataReader().getValues(values);
            // Only the null-first-measure rule applies here: the checker, the column filters and
            // the row filter are not run, and no Metric columns are added.
            if (values[0] != null || cs.isIncludeNull()) {
                hasNextRow = true;
                return values;
            }
        }
        return null;
    }

    private boolean fill(Row target) {
        Object[] values = new Object[serverColumns];
        cs.getOlapDataReader().getValues(values);
        if (values[0] == null && !cs.isIncludeNull()) {
            return false;
        }
        int measureCount = cs.getMeasures().size();
        // Example: with 2 measures and 3 dimensions the server gives [m1,m2,d1,d2,d3]; these two
        // loops add d1,d2,d3, then m1,m2.
        for (int i = measureCount; i < values.length; i++) {
            target.addColumnValue(values[i]);
        }
        for (int i = 0; i < measureCount; i++) {
            target.addMeasureValue(values[i]);
        }
        for (int i = serverColumns; i < metaData.getColumCount(); i++) {
            // Example: with Metric at dimension index 1 and 2 measures, this reads values[3]. The
            // added column named by that member gets m1, and every other added column gets null.
            target.addMeasureValue(metaData.getColName(i).equals(values[measureCount + metricCol]) ? values[0] : null);
        }
        if (!isValidated(cs.getModelNum(), target, cs.getDataChecker())) {
            return false;
        }
        Map<String, Set<ISqlLazyFilter>> lazyFilters = cs.getLazyFilters();
        // Every filtered column must pass at least one of its filters. A column with an empty
        // filter set rejects every row, since `anyMatch` on an empty stream is false.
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
        // Closing before `populate`, or with no data reader, does nothing.
        if (cs != null && cs.getOlapDataReader() != null) {
            cs.getOlapDataReader().close();
        }
    }
}
