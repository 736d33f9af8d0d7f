// Stand-in for the host's row factory: converts values to the field types in place and wraps them as rows.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class RowFactory {

    /** Converts each value to its field's type, in the given array, and returns that array. */
    public static Object[] convert(RowMeta rowMeta, Object[] values) {
        int n = Math.min(values.length, rowMeta.getFieldCount());
        for (int i = 0; i < n; i++) {
            values[i] = rowMeta.getDataType(i).convertValue(values[i]);
        }
        return values;
    }

    /** A row over the given array; with convert, its values are converted to the field types first. */
    public static PersistedArrayRow createRow(RowMeta rowMeta, Object[] values, boolean convert) {
        if (convert) {
            convert(rowMeta, values);
        }
        return new PersistedArrayRow(rowMeta, values);
    }
}
