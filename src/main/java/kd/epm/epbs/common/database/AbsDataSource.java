/*
 * Base for JDBC sources. Subclasses supply connections, and the route is set after construction
 * through setDbRoute. tableExists opens and closes its own connection on each call.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import kd.bos.db.DBRoute;

/**
 * A database reached by JDBC, with the route it stands for.
 */
public abstract class AbsDataSource {

    /** System primary-key column of the module's relational tables. */
    public static final String SYS_PK_NAME = "fid";

    protected DBRoute dbRoute;

    public abstract Connection getConnection() throws SQLException;

    public DBRoute dbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getSYS_PK_NAME() {
        return SYS_PK_NAME;
    }

    /**
     * Whether a table or view of that name exists (names compare without case).
     */
    public boolean tableExists(String table, String schema) {
        if (null == table || table.isEmpty()) {
            return false;
        }
        try (Connection conn = getConnection();
             ResultSet rs = conn.getMetaData().getTables(null, schema, null, new String[] {"TABLE", "VIEW", "BASE TABLE"})) {
            // Locale.ROOT keeps lower-casing the same on every server locale, so a name such as
            // "ITEM" still matches under a Turkish locale.
            String low = table.toLowerCase(Locale.ROOT);
            while (rs.next()) {
                if (low.equals(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            // try-with-resources has already closed the result set and the connection before this
            // line runs; only the message is carried over.
            throw new EpbsDBException(e.getMessage());
        }
    }
}
