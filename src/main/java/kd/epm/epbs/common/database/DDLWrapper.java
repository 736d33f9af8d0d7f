/*
 * Answers whether a table exists by asking the data source; factory returns a fresh instance and
 * keeps no data source.
 */
package kd.epm.epbs.common.database;

/**
 * Table definition checks on a data source.
 */
public class DDLWrapper {

    protected DDLWrapper() {
    }

    public static DDLWrapper factory(AbsDataSource ds) {
        return new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) {
        return ds.tableExists(table, null);
    }
}
