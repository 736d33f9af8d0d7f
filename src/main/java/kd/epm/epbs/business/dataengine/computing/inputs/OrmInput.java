/*
 * Feeds the algo engine rows read by an ORM query. createIterator runs the query once, when it is
 * called, and turns each result object into an array in the row meta's field order, so the whole
 * result is in memory before the first row is read. close has nothing to release.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity rows queried through the ORM; each layout field takes the selected property of its name (or alias).
 */
public class OrmInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // With no select list, every layout field name is selected, joined by commas; a given
        // select list is used as is, so it can name columns the layout never reads.
        String fields = selectFields == null || selectFields.isEmpty() ? String.join(",", rowMeta.getFieldNames())
                : selectFields;
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : QueryServiceHelper.query(entityName, fields, filters)) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                // The field's name is tried first and its alias only when the result has no
                // property of that name; e.g. a field named amount with alias f_amount reads
                // f_amount when the query returned only that.
                String name = obj.containsProperty(rowMeta.getFieldName(i)) ? rowMeta.getFieldName(i)
                        : rowMeta.getFieldAlias(i);
                // A field found under neither name stays null instead of failing; a found value is
                // converted to the field's data type.
                values[i] = obj.containsProperty(name) ? rowMeta.getDataType(i).convertValue(obj.get(name)) : null;
            }
            rows.add(values);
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
