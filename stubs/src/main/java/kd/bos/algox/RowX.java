// Stand-in for the host's job row: an array of values by field position.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public int size() {
        return values.length;
    }

    /** The live array behind the row. */
    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
