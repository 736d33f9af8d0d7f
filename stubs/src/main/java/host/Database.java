// Host stand-in: the host's database, one H2 database in memory for every route. Translates the KSQL forms
// the module uses ("select top n,m"), runs statements with ? parameters and remembers the tables a run wrote
// (also those written through another connection, e.g. the module's own data source, by their modification ids).
// A table bound to an entity (an entity's own table, e.g. a member tree's) is filled from the entity store
// before a statement that names it, and what the statement changed goes back to the entity rows.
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
    /** Modification id of each table when the written tables were last forgotten. */
    private static final Map<String, Long> MODIFIED = new LinkedHashMap<>();
    private static Connection connection;
    /** Bound tables: table name -> {entity number, property -> column (default "f" + property)}. */
    private static final Map<String, Object[]> BOUND = new LinkedHashMap<>();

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

    public static synchronized void unbindAll() {
        BOUND.clear();
    }

    /** Binds a table to an entity; columns names the properties whose column is not "f" + property. */
    public static synchronized void bind(String table, String entity, Map<String, String> columns) {
        BOUND.put(table.toLowerCase(), new Object[] {entity, columns == null ? new LinkedHashMap<String, String>() : columns});
    }

    public static synchronized int execute(String sql, Object[] params) {
        List<String> bound = new ArrayList<>();
        for (String t : BOUND.keySet()) {
            if (Pattern.compile("(?i)\\b" + Pattern.quote(t) + "\\b").matcher(sql).find()) {
                bound.add(t);
                fillBound(t);
            }
        }
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            if ("drop all objects".equalsIgnoreCase(sql.trim())) {
                Seeds.hostSchema();
            }
            noteWrite(sql);
            for (String t : bound) {
                readBound(t);
            }
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static String column(String table, String property) {
        @SuppressWarnings("unchecked")
        Map<String, String> cols = (Map<String, String>) BOUND.get(table)[1];
        String c = cols.get(property);
        return (c == null ? "f" + property : c).toLowerCase();
    }

    private static String sqlType(Object v) {
        return v instanceof java.math.BigDecimal || v instanceof Double ? "decimal(38,10)" : v instanceof Number ? "bigint"
                : v instanceof Boolean ? "boolean" : v instanceof java.util.Date ? "timestamp" : "varchar";
    }

    /** Rebuilds a bound table from the entity's rows: one column per property (entry rows and locale texts left out). */
    private static void fillBound(String table) {
        List<kd.bos.dataentity.entity.DynamicObject> rows = EntityStore.get().select((String) BOUND.get(table)[0], null, null);
        Map<String, String> props = new LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject o : rows) {
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                Object v = e.getValue() instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) e.getValue()).getPkValue() : e.getValue();
                if (!(v instanceof List) && !(v instanceof Map) && (v != null || !props.containsKey(e.getKey()))) {
                    props.put(e.getKey(), sqlType(v));
                }
            }
        }
        List<String> cols = new ArrayList<>();
        List<String> defs = new ArrayList<>();
        for (Map.Entry<String, String> p : props.entrySet()) {
            cols.add(column(table, p.getKey()));
            defs.add(column(table, p.getKey()) + " " + p.getValue());
        }
        try (java.sql.Statement st = connection().createStatement()) {
            st.execute("drop table if exists " + table);
            st.execute("create table " + table + " (" + String.join(", ", defs) + ")");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        String insert = "insert into " + table + " (" + String.join(", ", cols) + ") values (" + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        for (kd.bos.dataentity.entity.DynamicObject o : rows) {
            Object[] values = new Object[cols.size()];
            int i = 0;
            for (String p : props.keySet()) {
                Object v = o.values().get(p);
                values[i++] = v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v;
            }
            try (PreparedStatement ps = prepare(insert, values)) {
                ps.execute();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes what a statement changed in a bound table back to the entity's rows; rows gone are deleted. */
    private static void readBound(String table) {
        String entity = (String) BOUND.get(table)[0];
        Map<String, Object[]> now = new LinkedHashMap<>();
        Result r = query("select * from " + table, null);
        int idCol = r.columns.indexOf(column(table, "id"));
        for (Object[] row : r.rows) {
            now.put(EntityStore.pkKey(row[idCol]), row);
        }
        List<kd.bos.dataentity.entity.DynamicObject> changed = new ArrayList<>();
        List<Object> gone = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : EntityStore.get().select(entity, null, null)) {
            Object[] row = now.get(EntityStore.pkKey(o.getPkValue()));
            if (row == null) {
                gone.add(o.getPkValue());
                continue;
            }
            boolean diff = false;
            for (Map.Entry<String, Object> e : new ArrayList<>(o.values().entrySet())) {
                int i = r.columns.indexOf(column(table, e.getKey()));
                Object old = e.getValue() instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) e.getValue()).getPkValue() : e.getValue();
                if (i >= 0 && !Values.same(old, row[i])) {
                    Object v = row[i];
                    o.set(e.getKey(), old instanceof Integer && v instanceof Number ? Integer.valueOf(((Number) v).intValue())
                            : old instanceof String && v != null ? v.toString() : v);
                    diff = true;
                }
            }
            if (diff) {
                changed.add(o);
            }
        }
        EntityStore.get().save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        if (!gone.isEmpty()) {
            EntityStore.get().deleteByIds(entity, gone);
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
            MODIFIED.clear();
            MODIFIED.putAll(modifications());
        }
    }

    /** Each table's last modification id, whatever connection changed it. */
    private static Map<String, Long> modifications() {
        Map<String, Long> m = new LinkedHashMap<>();
        for (Object[] row : query("select lower(table_name), last_modification from information_schema.tables"
                + " where lower(table_schema) = 'public' and table_type = 'BASE TABLE'", null).rows) {
            m.put((String) row[0], ((Number) row[1]).longValue());
        }
        return m;
    }

    /** The rows of each table the run wrote, as maps by column. */
    public static Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        List<String> tables;
        synchronized (WRITTEN) {
            tables = new ArrayList<>(WRITTEN);
            for (Map.Entry<String, Long> e : modifications().entrySet()) {
                if (!e.getValue().equals(MODIFIED.get(e.getKey())) && !tables.contains(e.getKey()) && !BOUND.containsKey(e.getKey())) {
                    tables.add(e.getKey());
                }
            }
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
