/*
 * Carries a WHERE condition and its positional parameters; CUDWrapper appends toClause() to a
 * statement and binds getParams() in order.
 */
package kd.epm.epbs.common.database;

import java.io.Serializable;
import java.util.Locale;

/**
 * A WHERE condition with its ? parameters in order.
 */
public class EpdmWhere implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    private Object[] params;

    public EpdmWhere() {
    }

    public EpdmWhere(String sql) {
        this(sql, null);
    }

    public EpdmWhere(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    /**
     * The condition as a clause starting with " WHERE ", or "" when empty.
     */
    public String toClause() {
        if (null == sql || sql.trim().isEmpty()) {
            return "";
        }
        String s = sql.trim();
        // The prefix test is case-insensitive on the trimmed text, so "a = ?" becomes " WHERE a =
        // ?" and "where a = ?" becomes " where a = ?". The leading space lets callers append
        // directly after a table name.
        return s.toUpperCase(Locale.ROOT).startsWith("WHERE ") ? " " + s : " WHERE " + s;
    }
}
