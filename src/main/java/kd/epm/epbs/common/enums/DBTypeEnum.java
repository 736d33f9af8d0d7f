package kd.epm.epbs.common.enums;

/**
 * Database kinds of an external JDBC source, with the driver and the URL pattern (host, port, database).
 */
public enum DBTypeEnum {
    MYSQL("com.mysql.cj.jdbc.Driver", "jdbc:mysql://%s:%d/%s"),
    ORACLE("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@%s:%d/%s"),
    SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://%s:%d;databaseName=%s"),
    POSTGRESQL("org.postgresql.Driver", "jdbc:postgresql://%s:%d/%s"),
    H2("org.h2.Driver", "jdbc:h2:%3$s");

    private final String driver;
    private final String urlPattern;

    DBTypeEnum(String driver, String urlPattern) {
        this.driver = driver;
        this.urlPattern = urlPattern;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl(String host, int port, String db) {
        return String.format(urlPattern, host, port, db);
    }
}
