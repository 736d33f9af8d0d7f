// Stand-in for the host's database access: statements and queries on the stand-in H2 database.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Database;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * The route is ignored here, so every statement reaches the one database; in the platform the
     * route selects which database runs it.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, rs -> {
            try {
                return handler.handle(rs);
            } catch (RuntimeException | java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The query's rows as an in-memory dataset; fields take the column labels and their JDBC types. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Database.Result r = Database.query(sql, params);
        Field[] fields = new Field[r.columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.columns.get(i), DataType.fromSqlType(r.types.get(i)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] row : r.rows) {
            builder.append(row);
        }
        return builder.build();
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return Database.tableExists(table);
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : Database.columns(table).entrySet()) {
            list.add(new FieldInfo(e.getKey(), e.getValue()));
        }
        return list;
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return new ArrayList<>(Database.columns(table).keySet());
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return Database.primaryKeys(table);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
