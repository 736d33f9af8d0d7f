/*
 * Drains an MDResultSetReader fully into memory, then writes each row into a
 * SegmentationStoreTable keyed by the table's dimension fields. Each row is first reordered from
 * measures-first to dimensions-first, and column indexes from the reader metadata are applied to
 * that reordered row. The measure slot is chosen from a metric column whose value names the target
 * measure field, or else from the table's measure key index. In mddx mode every measure field is
 * copied by name instead.
 */
package kd.epm.epbs.business.mservice.bean.store;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 行数据队列 消费
 */
public class QueueWorker {

    private static final Log log  = LogFactory.getLog(QueueWorker.class);
    private final MDResultSetReader reader;
    private final SegmentationStoreTable storeTable;
    /**
     * Column whose value names the measure field; an empty constructor argument keeps "Metric".
     */
    private String DIM_METRIC = "Metric";


    public QueueWorker(MDResultSetReader reader, SegmentationStoreTable storeTable,String metric) {
        this.reader = reader;
        this.storeTable = storeTable;
        if (StringUtils.isEmpty(metric)){
            DIM_METRIC = "Metric";
        }else {
            DIM_METRIC = metric;
        }
    }

    /**
     * Returns the number of rows read. A positive debugSize logs up to that many reordered rows as
     * JSON.
     */
    public int run(int debugSize) throws InterruptedException {
        int count = 0;
        MDResultSetMetaData metaData = reader.getMetaData();
        List<String> measures = reader.getCs().getMeasures();
        List<String> dimensions = reader.getCs().getDimensions();
        int dimSize = dimensions.size();
        int measureSize = measures.size();
        RowMeta dimMeta = this.storeTable.getDimMeta();
        // A negative index is treated below as the column being absent.
        int metricIdx = metaData.getColIndex(DIM_METRIC);
        int moneyIdx = metaData.getColIndex(DimConstant.MEASURE_KEY);
        List<Object[]> rows = new ArrayList<>(128);
        Object[] values;
        long t = System.currentTimeMillis();
        while (true) {
            values = reader.nextAndReturnArray();

            if (null == values) {
                break;
            }

            count++;

            // 读取结果中度量在前、维度在后，这里调整为维度在前、度量在后
            Object[] row = new Object[values.length];
            for (int i = 0; i < dimSize; i++) {
                int srcIdx = i + measureSize;
                if (null == values[srcIdx]) {
                    row[i] = "NULL";
                } else {
                    row[i] = values[srcIdx].toString();
                }
            }
            for (int i = dimSize; i < values.length; i++) {
                row[i] = values[i - dimSize];
            }
            rows.add(row);
        }

        if (debugSize > 0) {
            if (debugSize >= count) {
                log.info("QueueWorker print MDD:" + JSON.toJSONString(rows));
            } else {
                log.info("QueueWorker print MDD:" + JSON.toJSONString(rows.subList(0, debugSize)));
            }
        }

        log.info("QueueWorker load data from MDD use time:" + (System.currentTimeMillis() - t) + " size:" + count);

        RowMeta measureMeta = this.storeTable.getMeasureMeta();

        int size = dimMeta.getFieldCount();
        String name;
        Map<String, Integer> measureIndexCache = new HashMap<>(32);
        // Maps each store dimension field to its row column once rather than per row. A missing
        // column or a null value yields "NULL" in the key.
        int[] dimMetaMapping = new int[size];
        for (int i = 0; i < size; i++) {
            name = dimMeta.getFieldName(i);
            dimMetaMapping[i] = metaData.getColIndex(name);
        }
        for (Object[] row : rows) {
            String[] rowKey = new String[size];
            for (int i = 0; i < size; i++) {
                if (dimMetaMapping[i] >= 0 && null != row[dimMetaMapping[i]]) {
                    rowKey[i] = (String) row[dimMetaMapping[i]];
                } else {
                    rowKey[i] = "NULL";
                }
            }

            int measureIndex = -1;
            if (metricIdx >= 0) {
                String metric = row[metricIdx].toString();
                // Lookups are cached per distinct metric value, so getFieldIndex runs once per
                // value.
                if (measureIndexCache.containsKey(metric)) {
                    measureIndex = measureIndexCache.get(metric);
                } else {
                    measureIndex = measureMeta.getFieldIndex(metric);
                    measureIndexCache.put(metric, measureIndex);
                }
            } else if (!this.storeTable.isMddx()) {
                if (this.storeTable.getMEASURE_KEY_IDX() < 0) {
                    throw new EpbsDBException("field FMONEY not found.");
                }
                measureIndex = this.storeTable.getMEASURE_KEY_IDX();
            }

            //稀疏矩阵 有多少值存多少
            Object[] mValues = new Object[measureMeta.getFieldCount()];
            // 度量数可以为0
            if (mValues.length > 0) {
                if (!this.storeTable.isMddx()) {
                    if (moneyIdx >= 0) {
                        Object value = row[moneyIdx];
                        // Strings starting with /OADate are converted through DateTimeUtils before
                        // storing; other values pass through unchanged.
                        if (value instanceof String && ((String) value).startsWith("/OADate")) {
                            value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
                        }
                        mValues[measureIndex] = value;
                    } else {
                        mValues[measureIndex] = null;
                    }
                } else {
                    for (int i = 0; i < mValues.length; i++) {
                        Object value = row[metaData.getColIndex(measureMeta.getFieldName(i))];
                        if (value instanceof String && ((String) value).startsWith("/OADate")) {
                            value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
                        }
                        mValues[i] = value;
                    }

                }
            }

            this.storeTable.add(rowKey, mValues);
        }

        return count;
    }

}
