// Stand-in for the host's query service: plain rows of the selected fields from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.List;

import host.EntityStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.get().query(entity, fields, filters, orderBy, top);
    }

    /** The selected fields of the rows as an in-memory dataset; a field's type follows its first non-null value. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy, -1);
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        Field[] meta = new Field[props.size()];
        // A column with no non-null value, which means every column when no row matches, stays
        // StringType here, whereas the host's query service takes each column's type from the
        // entity's field metadata rather than from the data.
        for (int i = 0; i < meta.length; i++) {
            DataType type = DataType.StringType;
            for (DynamicObject row : rows) {
                Object v = row.get(i);
                if (v != null) {
                    type = v instanceof Long ? DataType.LongType : v instanceof Integer ? DataType.IntegerType
                            : v instanceof java.math.BigDecimal ? DataType.BigDecimalType : v instanceof Boolean ? DataType.BooleanType
                            : v instanceof java.util.Date ? DataType.TimestampType : DataType.StringType;
                    break;
                }
            }
            meta[i] = new Field(props.get(i).getName(), type);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(meta));
        for (DynamicObject row : rows) {
            Object[] values = new Object[meta.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = meta[i].getDataType().convertValue(row.get(i));
            }
            builder.append(values);
        }
        return builder.build();
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return EntityStore.get().exists(entity, filters);
    }
}
