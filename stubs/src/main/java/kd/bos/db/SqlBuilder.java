// Stand-in for the host's SQL builder: text and its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object v : values) {
            params.add(v);
        }
        return this;
    }

    /** Appends "field IN (?,?,..)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(values.length == 0 ? "NULL)" : ")");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
