/*
 * Converts rows into the declared output layout in one of two modes. When the input has a single
 * field named DB_ROW, that field holds a serialized list of maps; each map becomes one output row,
 * with values looked up by output field name and converted to the field's type. Otherwise each
 * input row yields exactly one output row copied through the inherited mapping. In both modes
 * strings are trimmed and decimals lose trailing zeros, so equal values compare alike downstream.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class DBStreamFlatMapFunction extends AbsFlatMapFunction {

    private static final Log log = LogFactory.getLog(DBStreamFlatMapFunction.class);

    public DBStreamFlatMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta,  String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    public List<RowX> process(RowX inRow) {
        // Capacity is only an initial size; the DB_ROW branch may add many rows.
        List<RowX> rows = new ArrayList<>(2);
        // A single DB_ROW field marks a packed batch of database rows rather than a normal row.
        if (inRowMeta.getFieldCount() == 1    // 输入是数据库stream
                && "DB_ROW".equals(inRowMeta.getFieldName(0))) {
            // 读取的是序列化的流数据对象，通过反序列化转换成Map列表
            String payload = inRow.getString(0);
            int size = outRowMeta.getFieldCount();
            // An empty payload yields an empty list, so flatMap emits no row for it.
            if (!StringUtils.isEmpty(payload)) {
                long startTime = System.currentTimeMillis();
                List<Map<String, Object>> dbRows = KryoUtil.deserialize(payload, List.class);
                if (null != dbRows && !dbRows.isEmpty()) {
                    for (Map<String, Object> r : dbRows) {
                        Object[] values = new Object[size];
                        for (int i = 0; i < size; i++) {
                            Field field = outRowMeta.getField(i);
                            DataType dataType = field.getDataType();
                            // The value is looked up by the output field's name, not its alias,
                            // and converted to that field's data type before normalisation.
                            Object o = DataSetRowUtil.convertValue(field.getDataType(), r.get(field.getName()));
                            if (null == o) {
                                values[i] = null;
                            } else if (DataType.StringType.equals(dataType)) {
                                // Trimming makes "  A01 " and "A01" the same key.
                                values[i] = o.toString().trim();
                            } else if (DataType.BigDecimalType.equals(dataType)) {
                                // The cast relies on the converted value being a BigDecimal for
                                // decimal fields; e.g. 12.500 becomes 12.5.
                                values[i] = ((BigDecimal)o).stripTrailingZeros();
                            } else {
                                values[i] = o;
                            }
                        }
                        rows.add(new RowX(values));
                    }

                    // Logs how many rows the payload held and how long unpacking took, once per
                    // DB_ROW input row.
                    log.info("\r\n==================AlgoX DBStreamFlatMapFunction[" + dbRows.size() + "] use time ["
                            + (System.currentTimeMillis() - startTime) + "]====================");
                }
            }
        } else {
            // Mapping mode: exactly one output row per input row.
            int size = outRowMeta.getFieldCount();
            RowX newRow = new RowX(size);
            for (int i = 0; i < size; i++) {
                DataType dataType = outRowMeta.getDataType(i);
                // A mapping entry of -1 means the input has no matching field, so the output gets
                // null.
                if (mapping[i] >= 0) {
                    Object o = inRow.get(mapping[i]);
                    if (null == o) {
                        newRow.set(i, null);
                        continue;
                    }
                    if (DataType.StringType.equals(dataType)) {
                        newRow.set(i, o.toString().trim());
                    } else if (DataType.DateType.equals(dataType)) {
                        // A Date is copied into a new instance so the output row does not share a
                        // mutable object with the input; a String goes through D.toDate and is set
                        // only when that yields a non-null Date.
                        if (o instanceof Date) {
                            Date d = (Date) o;
                            newRow.set(i, new Date(d.getTime()));
                        } else if (o instanceof String) {
                            Date d = D.toDate((String)o);
                            if (d != null) {
                                newRow.set(i, new Date(d.getTime()));
                            }
                        }
                    } else if (DataType.BigDecimalType.equals(dataType)) {
                        // The value from D.n(o) has its trailing zeros removed, matching the
                        // DB_ROW branch.
                        newRow.set(i, D.n(o).stripTrailingZeros());
                    } else {
                        newRow.set(i, o);
                    }
                } else {
                    newRow.set(i, null);
                }
            }
            rows.add(newRow);
        }

        // Holds one row in mapping mode, or one row per unpacked map in DB_ROW mode.
        return rows;
    }


}
