/*
 * Adapts a live ResultSet to the platform's DataSet. Rows stream one at a time through a single
 * cursor, so iteration is single-pass and every iterator shares that cursor. union, join, copy and
 * distinct first drain the remaining rows into memory and close this set. The owner must call
 * close, or one of those operations, to release the connection.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;

/**
 * A data set over an open JDBC result set. Rows are read as the caller goes; close releases the
 * result set, its statement and its connection.
 */
public class ActiveDbDataSet implements DataSet {

    private final Connection conn;
    private final Statement stmt;
    private final ResultSet rs;
    private RowMeta rowMeta;
    /**
     * Lookahead state: null means the cursor has not been tested yet. true or false is the result
     * of the last rs.next that next has not yet consumed.
     */
    private Boolean ahead;

    public ActiveDbDataSet(Connection conn, Statement stmt, ResultSet rs) {
        this.conn = conn;
        this.stmt = stmt;
        this.rs = rs;
    }

    public Connection getConn() {
        return conn;
    }

    public Statement getStmt() {
        return stmt;
    }

    public ResultSet getRs() {
        return rs;
    }

    @Override
    public RowMeta getRowMeta() {
        // Built once, on first use. Column labels follow SQL aliases and are lower-cased, so
        // "SELECT FID AS Id" gives the field "id"; JDBC columns count from 1.
        if (null == rowMeta) {
            try {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT),
                            DataType.fromSqlType(md.getColumnType(i + 1)));
                }
                rowMeta = new RowMeta(fields);
            } catch (SQLException e) {
                throw new EpbsDBException(e.getMessage());
            }
        }
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        // rs.next is called at most once per row, so repeated hasNext or isEmpty calls never skip
        // a row.
        if (null == ahead) {
            try {
                ahead = rs.next();
            } catch (SQLException e) {
                throw new EpbsDBException(e.getMessage());
            }
        }
        return ahead;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        // Clearing the flag makes the following hasNext advance the cursor. The values below come
        // from the current row, to which rs.next has already moved.
        ahead = null;
        try {
            Object[] values = new Object[getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            return new PersistedArrayRow(getRowMeta(), values);
        } catch (SQLException e) {
            throw new EpbsDBException(e.getMessage());
        }
    }

    @Override
    public Iterator<Row> iterator() {
        // Each iterator delegates to the same cursor, so a second iterator resumes where the first
        // stopped instead of starting over.
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ActiveDbDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ActiveDbDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        try {
            // The result set closes before the statement. If rs.close throws, stmt.close is
            // skipped, but the connection below is always closed.
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            // closing anyway
        }
        closeQuietly(conn);
    }

    static void closeQuietly(Connection conn) {
        if (null != conn) {
            try {
                conn.close();
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }

    /**
     * Collects only the rows not yet read; rows already taken by next are missing from the copy.
     */
    private MemDataSet toMem() {
        List<Row> rows = new ArrayList<>(16);
        while (hasNext()) {
            rows.add(next());
        }
        // The metadata is read before close, because a closed result set can no longer report it.
        RowMeta meta = getRowMeta();
        close();
        return new MemDataSet(meta, rows);
    }

    @Override
    public DataSet union(DataSet other) {
        // Leaves this set closed and exhausted, so it yields no more rows.
        return toMem().union(other);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        return toMem().join(right, joinType);
    }

    @Override
    public DataSet copy() {
        return toMem().copy();
    }

    @Override
    public DataSet distinct() {
        return toMem().distinct();
    }
}
