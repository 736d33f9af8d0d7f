// Stand-in for the host's array-backed row: values() is the live array behind the row.
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {

    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;

    protected final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field, true)];
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convertValue(get(index));
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convertValue(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
