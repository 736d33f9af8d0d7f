/*
 * Builds and runs parameterized INSERT, UPDATE and DELETE statements on one table from rows held
 * as column-to-value maps. Insert and the field-based update paths pick a row's columns by
 * matching its keys against the "field" values of the field list. setClause then turns those
 * columns into "col = ?" pairs or inline Expression text. Every statement goes through execute,
 * which opens its own connection and binds parameters through DbQueryUtils.prepare in the order
 * collected. Batch methods issue one statement per row and return the summed update counts.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * Insert, update and delete on a table with ? parameters. Fields name the columns ("field") that
 * rows may carry.
 */
public class CUDWrapper {

    protected CUDWrapper() {
    }

    /**
     * Returns a new instance on every call; the data source argument is not stored, so each method
     * takes it again.
     */
    public static CUDWrapper factory(AbsDataSource ds) {
        return new CUDWrapper();
    }

    /**
     * One INSERT per row lists only the columns that row carries, so rows in one call may insert
     * different column sets. Example: fields a, b, c and row {a=1, c=3} give "INSERT INTO t (a,c)
     * VALUES (?,?)" with parameters 1 and 3.
     */
    public int create(AbsDataSource ds, String table, DynamicObjectCollection fields, List<Map<String, Object>> rows) {
        int count = 0;
        for (Map<String, Object> row : rows) {
            List<String> cols = columns(fields, row);
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
            StringBuilder marks = new StringBuilder();
            List<Object> params = new ArrayList<>(cols.size());
            for (String col : cols) {
                // params grows by one per column, so an empty list means this is the first column
                // and no comma is written yet.
                if (!params.isEmpty()) {
                    sql.append(',');
                    marks.append(',');
                }
                sql.append(col);
                marks.append('?');
                params.add(row.get(col));
            }
            sql.append(") VALUES (").append(marks).append(')');
            count += execute(ds, sql.toString(), params.toArray());
        }
        return count;
    }

    public int update(AbsDataSource ds, String table, DynamicObjectCollection fields, Map<String, Object> row,
                      EpdmWhere where) {
        List<Object> params = new ArrayList<>(8);
        String set = setClause(fields, row, null, params);
        // With no column to set, the database is not touched and 0 is returned, the same count an
        // update matching no rows reports.
        if (set.isEmpty()) {
            return 0;
        }
        // SET parameters go in first and the where parameters after, matching the order of the ?
        // marks in the finished statement.
        if (null != where.getParams()) {
            for (Object p : where.getParams()) {
                params.add(p);
            }
        }
        return execute(ds, "UPDATE " + table + " SET " + set + where.toClause(), params.toArray());
    }

    /**
     * Updates each row by its primary key; the key column is the pk name or that name with an "f"
     * prefix, whichever the row holds.
     */
    public int updateBatchByPk(String pkName, AbsDataSource ds, String table, DynamicObjectCollection fields,
                               List<Map<String, Object>> rows) {
        // An empty or null pkName falls back to the data source's system key name, and a given
        // name is lower-cased, so row keys must be lower-case to match. Example: pkName "ID" with
        // a row holding "fid" resolves to the key "fid".
        String pk = null == pkName || pkName.isEmpty() ? ds.getSYS_PK_NAME() : pkName.toLowerCase();
        int count = 0;
        for (Map<String, Object> row : rows) {
            String key = row.containsKey(pk) ? pk : "f" + pk;
            // Presence of the key is checked here, not its value.
            if (!row.containsKey(key)) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Primary Key Error: " + pk);
            }
            List<Object> params = new ArrayList<>(8);
            String set = setClause(fields, row, key, params);
            // A row with nothing but its key to set is skipped and adds nothing to the count.
            if (set.isEmpty()) {
                continue;
            }
            // The key value is appended last because its ? closes the statement after all the SET
            // marks.
            params.add(row.get(key));
            count += execute(ds, "UPDATE " + table + " SET " + set + " WHERE " + key + " = ?", params.toArray());
        }
        return count;
    }

    /** Updates each row's other columns where the key column pkName equals the row's value of it. */
    public int updateBatch(String pkName, AbsDataSource ds, String table, List<Map<String, Object>> rows) {
        int count = 0;
        for (Map<String, Object> row : rows) {
            // Unlike updateBatchByPk, the field list is not consulted: every other entry of the
            // row becomes a column, and a null key value is rejected. SET text and params are
            // built in the same pass over the map, so they stay in step whatever order the map
            // iterates in.
            if (null == row.get(pkName)) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Primary Key Error: " + pkName);
            }
            StringBuilder set = new StringBuilder();
            List<Object> params = new ArrayList<>(row.size());
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (!e.getKey().equals(pkName)) {
                    set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
                    params.add(e.getValue());
                }
            }
            if (set.length() > 0) {
                params.add(row.get(pkName));
                count += execute(ds, "UPDATE " + table + " SET " + set + " WHERE " + pkName + " = ?", params.toArray());
            }
        }
        return count;
    }

    public int delete(AbsDataSource ds, String table, EpdmWhere where) {
        return execute(ds, "DELETE FROM " + table + where.toClause(), where.getParams());
    }

    /**
     * Order follows the field list, not the row. Keys the fields don't name are dropped, a field
     * named twice is listed once, and names must match the row's keys exactly in case.
     */
    private static List<String> columns(DynamicObjectCollection fields, Map<String, Object> row) {
        List<String> cols = new ArrayList<>(row.size());
        for (DynamicObject field : fields) {
            String col = field.getString("field");
            if (row.containsKey(col) && !cols.contains(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    private static String setClause(DynamicObjectCollection fields, Map<String, Object> row, String skip,
                                     List<Object> params) {
        StringBuilder set = new StringBuilder();
        for (String col : columns(fields, row)) {
            if (col.equals(skip)) {
                continue;
            }
            if (set.length() > 0) {
                set.append(", ");
            }
            Object value = row.get(col);
            // An Expression writes its SQL text in place of ? and adds its own parameters at this
            // point, keeping them aligned with the marks. Example: amount mapped to
            // Expression("amount + ?", [5]) yields "amount = amount + ?" with 5 added.
            if (value instanceof Expression) {
                set.append(col).append(" = ").append(((Expression) value).text);
                params.addAll(java.util.Arrays.asList(((Expression) value).params));
            } else {
                set.append(col).append(" = ?");
                params.add(value);
            }
        }
        return set.toString();
    }

    /** An update value computed from the row's own columns: SQL over column names, a ? for each of its values. */
    public static final class Expression {
        private final String text;
        private final Object[] params;

        public Expression(String text, Object[] params) {
            this.text = text;
            this.params = params;
        }
    }

    /**
     * Each call opens and closes its own connection. The failing SQL text is appended to the error
     * message so the error names the statement.
     */
    private static int execute(AbsDataSource ds, String sql, Object[] params) {
        try (Connection conn = ds.getConnection(); PreparedStatement ps = DbQueryUtils.prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage() + " [" + sql + "]", e);
        }
    }
}
