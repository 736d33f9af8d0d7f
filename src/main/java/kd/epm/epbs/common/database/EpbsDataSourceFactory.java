/*
 * Builds a fresh JDBC data source on each call from three system properties read at call time, so
 * every route connects to the same database. Connections come straight from DriverManager on every
 * getConnection.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.DBRoute;

/**
 * Gives the data source of a route. Every route reaches the database named by the setting
 * "epbs.datasource.url" (user "epbs.datasource.user", password "epbs.datasource.password").
 */
public final class EpbsDataSourceFactory {

    public static final String URL_KEY = "epbs.datasource.url";

    /**
     * Used only when epbs.datasource.url is not set.
     */
    private static final String DEF_URL =
            "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private EpbsDataSourceFactory() {
    }

    /**
     * @param dbRoute  route key; empty means the default route
     * @param withRoute whether the data source keeps the route
     */
    public static AbsDataSource getDataSource(String dbRoute, boolean withRoute) {
        JdbcDataSource ds = new JdbcDataSource(System.getProperty(URL_KEY, DEF_URL),
                System.getProperty("epbs.datasource.user", "sa"), System.getProperty("epbs.datasource.password", ""));
        // A route is set when one is asked for or when one is given. With withRoute true and no
        // route, it is set explicitly to null; otherwise the data source keeps whatever route it
        // starts with.
        if (withRoute || null != dbRoute) {
            ds.setDbRoute(null == dbRoute ? null : DBRoute.of(dbRoute));
        }
        return ds;
    }

    static final class JdbcDataSource extends AbsDataSource {
        private final String url;
        private final String user;
        private final String password;

        JdbcDataSource(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        @Override
        public Connection getConnection() throws SQLException {
            return DriverManager.getConnection(url, user, password);
        }
    }
}
