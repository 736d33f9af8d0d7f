// Stand-in for the host's row layout: the fields of a dataset row, found by alias or name (exact, then ignoring case).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    /** The field of that alias or name; when missing, null, or an AlgoException if failIfMissing. */
    public Field getField(String name, boolean failIfMissing) {
        int i = getFieldIndex(name, failIfMissing);
        return i < 0 ? null : fields[i];
    }

    /** The index of the field of that alias or name, -1 when missing. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        if (name != null) {
            for (int i = 0; i < fields.length; i++) {
                if (name.equals(fields[i].getAlias())) {
                    return i;
                }
            }
            for (int i = 0; i < fields.length; i++) {
                if (name.equals(fields[i].getName())) {
                    return i;
                }
            }
            for (int i = 0; i < fields.length; i++) {
                if (name.equalsIgnoreCase(fields[i].getAlias()) || name.equalsIgnoreCase(fields[i].getName())) {
                    return i;
                }
            }
        }
        if (failIfMissing) {
            throw new AlgoException("Field " + name + " not found in " + this);
        }
        return -1;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String getFieldAlias(int index) {
        return fields[index].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public DataType getFieldDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
