/*
 * Reads from an external database through plain JDBC for the algo engine. The constructor only
 * checks that a database kind is configured. createIterator builds the connection URL through
 * DBTypeEnum, runs the query with positional params, converts each row to the given layout and
 * holds every row in memory before it returns the iterator.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.util.D;

/**
 * Rows of a SELECT on an external database: the link config names the database kind (dbType), host, port, db,
 * user and pwd. Columns are read by position into the layout's types.
 */
public class JdbcInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> linkCfg;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public JdbcInput(Map<String, Object> linkCfg, String sql, Object[] params, RowMeta rowMeta) {
        // A missing kind fails at construction, not at read time; the other keys are not checked
        // until createIterator runs.
        if (linkCfg == null || linkCfg.get("dbType") == null) {
            throw new AlgoException("JdbcInput needs a link config with dbType.");
        }
        this.linkCfg = linkCfg;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // A kind name that matches no DBTypeEnum constant makes valueOf throw, and that exception
        // is not wrapped in AlgoException.
        DBTypeEnum type = DBTypeEnum.valueOf(D.s(linkCfg.get("dbType")));
        String url = type.getUrl(D.s(linkCfg.get("host")), D.i(linkCfg.get("port")), D.s(linkCfg.get("db")));
        List<Object[]> rows = new ArrayList<>();
        // The connection and the statement are closed by try-with-resources even when the query
        // fails.
        try (Connection conn = DriverManager.getConnection(url, D.s(linkCfg.get("user")), D.s(linkCfg.get("pwd")));
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, hence i + 1; a null params array binds nothing.
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the overlap of layout fields and result columns is read, by position. For
                // example, a 5-field layout over a 3-column result leaves the last two values
                // null, and extra result columns are ignored.
                int n = Math.min(rowMeta.getFieldCount(), rs.getMetaData().getColumnCount());
                while (rs.next()) {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < n; i++) {
                        // Each cell is converted to the type of its layout field, so a value that
                        // cannot be converted fails the whole read.
                        values[i] = rowMeta.getDataType(i).convertValue(rs.getObject(i + 1));
                    }
                    rows.add(values);
                }
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here; the message keeps the driver's text, but the
            // cause is not chained.
            throw new AlgoException("JdbcInput failed: " + e.getMessage());
        }
        return rows.iterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
