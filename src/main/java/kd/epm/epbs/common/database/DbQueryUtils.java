/*
 * Runs plain JDBC on an AbsDataSource and builds the SQL for it. buildSelectSQl joins the given
 * clauses and adds LIMIT/OFFSET paging, and buildCountSQl wraps that select in a count. select,
 * count and queryBizResultDataSet bind their ? marks through prepare, which CUDWrapper also uses.
 * Metadata lookups match table names ignoring case.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * Plain SQL on a data source: paged selects, counts and metadata.
 */
public final class DbQueryUtils {

    private DbQueryUtils() {
    }

    /**
     * The data source of a configured link on the route. Every link of this setup reaches the one
     * database of the setting, so the link adds nothing to the route.
     */
    public static AbsDataSource getDataSource(DynamicObject cfg, String dbRoute) {
        return EpbsDataSourceFactory.getDataSource(dbRoute, true);
    }

    /**
     * Trims and lower-cases with Locale.ROOT so the default locale's case rules cannot change the
     * result; null stays null.
     */
    public static String lowTable(String table) {
        return null == table ? null : table.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * SELECT fields FROM table [condition] [groupBy] [orderBy], cut to the page when pageSize &gt; 0.
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String fields, String condition,
                                        String groupBy, String orderBy, int pageSize, int currPage, String schema) {
        StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(tableName(table, schema));
        // Clauses are appended as given, so each must carry its own keyword, such as condition
        // "WHERE a = ?" or orderBy "ORDER BY a". Blank clauses are left out.
        append(sql, condition);
        append(sql, groupBy);
        append(sql, orderBy);
        if (pageSize > 0) {
            // A currPage below 1 counts as the first page, and the cast to long keeps page number
            // times page size from overflowing int. Example: pageSize 20 and currPage 3 give LIMIT
            // 20 OFFSET 40.
            long offset = (long) (Math.max(currPage, 1) - 1) * pageSize;
            sql.append(" LIMIT ").append(pageSize).append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    public static String buildCountSQl(AbsDataSource ds, String table, String fields, String condition,
                                       String groupBy, String schema) {
        // Order and paging are left out of the inner select. With groupBy set, the count is the
        // number of groups, not of rows.
        return "SELECT COUNT(1) FROM (" + buildSelectSQl(ds, table, fields, condition, groupBy, null, 0, 0, schema)
                + ") t_count";
    }

    public static int count(AbsDataSource ds, String sql, Object[] params, boolean throwError) {
        try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            // With throwError false, a failing query returns 0, the same as an empty result; a
            // result with no row also gives 0.
            if (throwError) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * Rows as maps keyed by lower-case column label, in column order.
     */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(md.getColumnCount());
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Labels are lower-cased, so two columns differing only in case share one key:
                    // the later value wins and keeps the first one's position.
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage() + " [" + sql + "]", e);
        }
        return rows;
    }

    /**
     * A data set that reads the open result set as the caller goes; closing it closes the connection.
     */
    public static DataSet queryBizResultDataSet(AbsDataSource ds, String sql, Object[] params) {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            PreparedStatement ps = prepare(conn, sql, params);
            // The connection, statement and result set are handed to the data set and stay open
            // after return, which is why no try-with-resources is used here; on failure the
            // connection is closed below.
            return new ActiveDbDataSet(conn, ps, ps.executeQuery());
        } catch (SQLException e) {
            ActiveDbDataSet.closeQuietly(conn);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static List<String> getPrimaryKeys(AbsDataSource ds, String table) {
        List<String> keys = new ArrayList<>(2);
        // getPrimaryKeys matches the table name exactly, so storedName first looks up the spelling
        // the database stored. Key names come back lower-cased.
        try (Connection conn = ds.getConnection();
             ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, storedName(conn, table))) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        } catch (SQLException e) {
            throw new EpbsDBException(e.getMessage());
        }
        return keys;
    }

    /**
     * JDBC indexes are 1-based, hence i + 1, and a null params array binds nothing. The caller
     * owns the returned statement and must close it.
     */
    static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (null != params) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                // Any java.util.Date that is not already a Timestamp, java.sql.Date included, is
                // bound as a Timestamp with the same milliseconds.
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    private static String storedName(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return rs.getString("TABLE_NAME");
                }
            }
        }
        return table;
    }

    private static String tableName(String table, String schema) {
        return null == schema || schema.isEmpty() ? table : schema + "." + table;
    }

    private static void append(StringBuilder sql, String part) {
        if (null != part && !part.trim().isEmpty()) {
            sql.append(' ').append(part.trim());
        }
    }
}
