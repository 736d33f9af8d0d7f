/*
 * Describes a JDBC input source as nested beans. The source holds a Param, the Param holds the
 * SQL, its parameter list and a Config, and the Config holds the connection settings. Every class
 * has a no-argument constructor and setters, so a JSON library can fill the whole chain, and the
 * full constructors build it in code. Values are stored as given; nothing here validates them or
 * opens a connection.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.List;

import kd.epm.epbs.common.enums.DBTypeEnum;

/**
 * Input from an external database reached over JDBC.
 */
public class JdbcInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setParams is called.
     */
    private Param params;

    /** Connection settings of the external database. */
    public static class Config implements IEntity {

        private static final long serialVersionUID = 1L;

        private DBTypeEnum dbType;
        private String host;
        /**
         * A primitive int, so a port that was never set reads as 0.
         */
        private int port;
        private String db;
        private String user;
        private String pwd;

        public Config() {
        }

        /**
         * Stores the arguments as given; a null dbType or host is kept.
         */
        public Config(DBTypeEnum dbType, String host, int port, String db, String user, String pwd) {
            this.dbType = dbType;
            this.host = host;
            this.port = port;
            this.db = db;
            this.user = user;
            this.pwd = pwd;
        }

        public DBTypeEnum getDbType() {
            return dbType;
        }

        public void setDbType(DBTypeEnum dbType) {
            this.dbType = dbType;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getDb() {
            return db;
        }

        public void setDb(String db) {
            this.db = db;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }
    }

    /** The SQL, its parameters and the connection. */
    public static class Param extends InputSourceParamEntity {

        private static final long serialVersionUID = 1L;

        /**
         * Null until set; holds the connection settings the SQL runs with.
         */
        private Config config;
        private String sql;
        private List<ParamEntity> params;

        public Param() {
        }

        /**
         * Stores the arguments as they are and keeps the same list instance.
         */
        public Param(Config config, String sql, List<ParamEntity> params) {
            this.config = config;
            this.sql = sql;
            this.params = params;
        }

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public List<ParamEntity> getParams() {
            return params;
        }

        public void setParams(List<ParamEntity> params) {
            this.params = params;
        }
    }

    public Param getParams() {
        return params;
    }

    public void setParams(Param params) {
        this.params = params;
    }
}
