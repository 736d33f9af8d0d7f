// Host stand-in: the host's database, one H2 database in memory for every route. Translates the KSQL forms
// the module uses ("select top n,m"), runs statements with ? parameters and remembers the tables a run wrote.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Database {

    /** JDBC URL of the stand-in database; the module's own data-source layer points here too. */
    public static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*(?:,\\s*(\\d+))?\\s+(.*)$");
    private static final Pattern WRITE = Pattern.compile(
            "(?is)^\\s*(?:insert\\s+into|update|delete\\s+from|delete|merge\\s+into|create\\s+table(?:\\s+if\\s+not\\s+exists)?|alter\\s+table|truncate\\s+table)\\s+([\\w.]+).*");
    private static final Set<String> WRITTEN = new LinkedHashSet<>();
    private static Connection connection;

    /** Rows of a query: column labels, their JDBC types, and the values. */
    public static final class Result {
        public final List<String> columns = new ArrayList<>();
        public final List<Integer> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private Database() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** KSQL to H2: "select top n,m ..." becomes "select ... limit n offset m". */
    public static String translate(String sql) {
        Matcher m = TOP.matcher(sql);
        if (m.matches()) {
            return "select " + m.group(3) + " limit " + m.group(1) + (m.group(2) == null ? "" : " offset " + m.group(2));
        }
        return sql;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(translate(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    private static void noteWrite(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (m.matches()) {
            synchronized (WRITTEN) {
                WRITTEN.add(m.group(1).toLowerCase());
            }
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            noteWrite(sql);
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(sql, paramsList.get(i));
        }
        return counts;
    }

    public interface ResultSetReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetReader<T> reader) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return reader.read(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static Result query(String sql, Object[] params) {
        return query(sql, params, rs -> {
            Result r = new Result();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                r.columns.add(md.getColumnLabel(i).toLowerCase());
                r.types.add(md.getColumnType(i));
            }
            while (rs.next()) {
                Object[] row = new Object[r.columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                r.rows.add(row);
            }
            return r;
        });
    }

    public static boolean tableExists(String table) {
        return query("select count(*) from information_schema.tables where lower(table_name) = ?",
                new Object[] {table.toLowerCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** Column name and JDBC type of each column of a table, in table order. */
    public static synchronized Map<String, Integer> columns(String table) {
        try (ResultSet rs = connection().getMetaData().getColumns(null, null, table.toLowerCase(), null)) {
            Map<String, Integer> cols = new LinkedHashMap<>();
            while (rs.next()) {
                cols.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
            }
            return cols;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<String> primaryKeys(String table) {
        try (ResultSet rs = connection().getMetaData().getPrimaryKeys(null, null, table.toLowerCase())) {
            List<String> keys = new ArrayList<>();
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            return keys;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the tables written so far (after the seed ran). */
    public static void resetWritten() {
        synchronized (WRITTEN) {
            WRITTEN.clear();
        }
    }

    /** The rows of each table the run wrote, as maps by column. */
    public static Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        List<String> tables;
        synchronized (WRITTEN) {
            tables = new ArrayList<>(WRITTEN);
        }
        for (String t : tables) {
            if (!tableExists(t)) {
                continue;
            }
            Result r = query("select * from " + t, null);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object[] row : r.rows) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < row.length; i++) {
                    m.put(r.columns.get(i), row[i]);
                }
                rows.add(m);
            }
            out.put(t, rows);
        }
        return out;
    }
}
