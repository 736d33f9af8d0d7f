/*
 * Reads a table's columns from JDBC metadata; columnList reduces the FieldInfo list from
 * fieldInfoList to names, keeping table order.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.FieldInfo;

/**
 * Column metadata of a table.
 */
public final class DbMetaDataUtils {

    private DbMetaDataUtils() {
    }

    public static List<String> columnList(AbsDataSource ds, String table) {
        List<String> cols = new ArrayList<>(16);
        for (FieldInfo info : fieldInfoList(ds, table)) {
            cols.add(info.getFieldName());
        }
        return cols;
    }

    /**
     * Name and JDBC type of each column, in table order; names compare without case.
     */
    public static List<FieldInfo> fieldInfoList(AbsDataSource ds, String table) {
        List<FieldInfo> infos = new ArrayList<>(16);
        // Catalog, schema, table and column patterns are all null, so every column the connection
        // reports is scanned. The table is matched here ignoring case, which finds it however the
        // database stored its name.
        try (Connection conn = ds.getConnection();
             ResultSet rs = conn.getMetaData().getColumns(null, null, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    infos.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                }
            }
        } catch (SQLException e) {
            throw new EpbsDBException(e.getMessage());
        }
        return infos;
    }
}
