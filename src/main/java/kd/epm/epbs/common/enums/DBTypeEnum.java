/*
 * Builds JDBC URLs from host, port and database using each kind's format pattern.
 */
package kd.epm.epbs.common.enums;

/**
 * Database kinds of an external JDBC source, with the URL pattern (host, port, database).
 */
public enum DBTypeEnum {
    MYSQL("jdbc:mysql://%s:%d/%s"),
    ORACLE("jdbc:oracle:thin:@%s:%d/%s"),
    SQLSERVER("jdbc:sqlserver://%s:%d;databaseName=%s"),
    POSTGRESQL("jdbc:postgresql://%s:%d/%s"),
    /**
     * Only the third argument is used, so getUrl("h", 0, "mem:test") gives "jdbc:h2:mem:test".
     */
    H2("jdbc:h2:%3$s");

    private final String urlPattern;

    DBTypeEnum(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getUrl(String host, int port, String db) {
        return String.format(urlPattern, host, port, db);
    }
}
