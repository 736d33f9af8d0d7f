// Stand-in for the host's OLAP query reader: each row holds the measures, then the dimension members as text.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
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
