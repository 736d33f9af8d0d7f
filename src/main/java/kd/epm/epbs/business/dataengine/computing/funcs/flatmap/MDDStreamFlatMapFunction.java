/*
 * Flat-map step that unpacks multidimensional stream data into output rows, or copies a normal row
 * into the output layout. When the input is a single DB_ROW field, its string is deserialized into
 * MDDStreamData and each map from getRows() becomes one output row; keys missing from a map give
 * null. Otherwise one output row is filled through the inherited mapping. Every value goes through
 * convertFieldValue, where the measure field gets its own conversion based on the measure field's
 * output type.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDStreamFlatMapFunction extends AbsFlatMapFunction {
    /**
     * Copied from DimConstant.MEASURE_KEY; compared against output field names to pick the measure
     * conversion.
     */
    private final String MEASURE_KEY = DimConstant.MEASURE_KEY;

    public MDDStreamFlatMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    public List<RowX> process(RowX inRow) {
        List<RowX> rows = new ArrayList<>(16);
        if (inRowMeta.getFieldCount() == 1    // 输入是数据库stream
                && "DB_ROW".equals(inRowMeta.getFieldName(0))) {
            // 读取的是序列化的流数据对象，通过反序列化转换成MDDStreamData
            String payload = inRow.getString(0);
            int size = outRowMeta.getFieldCount();
            if (!StringUtils.isEmpty(payload)) {
                // If getRows() is null or empty, no rows are produced for this input.
                MDDStreamData mddStreamData = KryoUtil.deserialize(payload, MDDStreamData.class);
                List<Map<String, Object>> mddRows = mddStreamData.getRows();
                if (null != mddRows && !mddRows.isEmpty()) {
                    for (Map<String, Object> r : mddRows) {
                        Object[] values = new Object[size];
                        for (int i = 0; i < size; i++) {
                            Field field = outRowMeta.getField(i);
                            String fieldName = field.getName();
                            // containsKey separates an absent key, which gives null without
                            // conversion, from a key present with a null value, which still goes
                            // through convertFieldValue.
                            if (r.containsKey(fieldName)) {
                                values[i] = convertFieldValue(field.getDataType(), fieldName, r.get(fieldName));
                            } else {
                                values[i] = null;
                            }
                        }
                        rows.add(new RowX(values));
                    }
                }
            }
        } else {
            // 按字段映射从输入行取数
            int size = outRowMeta.getFieldCount();
            RowX newRow = new RowX(size);
            for (int i = 0; i < size; i++) {
                // Positions with mapping -1 are not written here, unlike the database-stream
                // class, which sets them to null explicitly.
                if (mapping[i] >= 0) {
                    Field field = this.outRowMeta.getField(i);
                    newRow.set(i, convertFieldValue(field.getDataType(), field.getName(), inRow.get(mapping[i])));
                }
            }
            rows.add(newRow);
        }

        return rows;
    }

    /**
     * Measure values skip DataSetRowUtil and use convertMeasureKeyValue; all other values are
     * converted to dataType, then strings are trimmed and decimals stripped, e.g. "  x " becomes
     * "x" and 2.50 becomes 2.5.
     */
    protected Object convertFieldValue(DataType dataType, String fieldName, Object value) {
        if (null != value && MEASURE_KEY.equals(fieldName)) {
            // measure无论是否显式指定映射关系，都需要做转换
            return convertMeasureKeyValue(value);
        }
        Object o = DataSetRowUtil.convertValue(dataType, value);
        if (null == o) {
            return null;
        }
        if (DataType.StringType.equals(dataType)) {
            return o.toString().trim();
        } else if (DataType.BigDecimalType.equals(dataType)) {
            return ((BigDecimal) o).stripTrailingZeros();
        } else {
            return o;
        }
    }

    protected Object convertMeasureKeyValue(Object value) {
        // Type comes from the output measure field, not the dataType argument; it exists because
        // fieldName was taken from outRowMeta.
        DataType type = outRowMeta.getField(MEASURE_KEY).getDataType();
        if (type.equals(DataType.BigDecimalType)) {
            // Builds the decimal from the string D.s returns; a non-numeric string makes the
            // BigDecimal constructor throw NumberFormatException.
            return new BigDecimal(D.s(value)).stripTrailingZeros();
        } else if (type.equals(DataType.StringType)) {
            return D.s(value).trim();
        } else {
            return value;
        }
    }
}
