/*
 * Feeds rows the caller already holds into the algo engine, copying each into an array whose
 * values are converted field by field to the layout's types.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows given to the job, read by position into the layout's types; no rows give an empty input.
 */
public class RowInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final List<Row> rows;
    private final RowMeta rowMeta;

    public RowInput(List<Row> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // The whole list is built before its iterator is returned, so values are read from the
        // rows at this call and a null list gives an empty iterator.
        List<Object[]> list = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (Row row : rows) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    // Column i of the row goes to field i of the layout; field names are never
                    // matched, so the rows must be in the layout's column order.
                    values[i] = rowMeta.getDataType(i).convertValue(row.get(i));
                }
                list.add(values);
            }
        }
        return list.iterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
