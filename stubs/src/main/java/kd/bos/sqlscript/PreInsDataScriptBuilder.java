// Stand-in for the host's pre-insert data script builder: the rows of a table as KSQL insert statements.
package kd.bos.sqlscript;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Database;
import host.Values;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /**
     * "sql": one "INSERT INTO table (fields) VALUES (...);" line per row of the table that matches the where
     * text (none = all rows); empty when no row matches.
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
                                                  Object unused1, Object unused2) {
        String sql = "SELECT " + fields + " FROM " + table + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where);
        Database.Result r = Database.query(sql, null);
        List<String> lines = new ArrayList<>();
        for (Object[] row : r.rows) {
            List<String> values = new ArrayList<>();
            for (Object v : row) {
                values.add(literal(v));
            }
            lines.add("INSERT INTO " + table + " (" + String.join(",", r.columns).toUpperCase() + ") VALUES ("
                    + String.join(",", values) + ");");
        }
        Map<String, Object> out = new HashMap<>();
        out.put("sql", String.join("\n", lines));
        return out;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String text = v instanceof Date ? Values.formatDate((Date) v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
