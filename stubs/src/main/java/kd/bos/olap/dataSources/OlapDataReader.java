// Stand-in for the host's OLAP query reader: each row holds the measures, then the dimension members as text.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;
    private final String sessionId;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this(rows, fieldCount, null);
    }

    OlapDataReader(List<Object[]> rows, int fieldCount, String sessionId) {
        this.rows = rows;
        this.fieldCount = fieldCount;
        this.sessionId = sessionId;
    }

    /** The paging session a paged query read from; null for other queries. */
    public String getSessionId() {
        return sessionId;
    }

    public boolean next() {
        if (index + 1 >= rows.size()) {
            index = rows.size();
            return false;
        }
        index++;
        return true;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    /** Copies the current row into values (as many fields as fit). */
    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    @Override
    public void close() {
        index = rows.size();
    }
}
