// Stand-in for the host's ORM implementation: a dataset read into plain dynamic objects keyed by field name.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMImpl {

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        RowMeta meta = dataSet.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            type.ensureProperty(meta.getFieldName(i));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.values().put(meta.getFieldName(i), row.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
