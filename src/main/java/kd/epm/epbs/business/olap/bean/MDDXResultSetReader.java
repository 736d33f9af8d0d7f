/*
 * Turns rows of the wrapped OLAP data reader into Row objects or raw arrays, skipping rows whose
 * measures are all null unless the result set includes nulls. populate has to run before any read,
 * because it stores the measure list that every read method uses to size its measure slice. Each
 * reader position holds the measure values first and the dimension values after them. transRow
 * splits them, converts OADate strings, and then applies the inherited validation and the optional
 * row filter.
 */
package kd.epm.epbs.business.olap.bean;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.util.DateTimeUtils;

public class MDDXResultSetReader extends MDResultSetReader {

    private List<String> measures;

    @Override
    public void populate(CellSetResultSet rs) {
        super.populate(rs);
        // With an empty list the measure slice is empty, and allMatch on an empty stream is true,
        // so transRow drops every row unless nulls are included.
        this.measures = null != this.cs.getMeasures() ? this.cs.getMeasures() : Collections.emptyList();
    }

    @Override
    public boolean next() {
        // 重置成员变量标记
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        Object[] values ;
        while (this.cs.getOlapDataReader().next()) {
            // The single inherited row is cleared and reused here, so a caller has to read it
            // before the next call.
            row.reSetValues();
            values = new Object[rowColumnSize];
            if(transRow(values, row)){
                hasNextRow = true;
                break;
            }
        }
        return hasNextRow;
    }

    @Override
    public Row nextAndReturn() {
        // 重置成员变量标记
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        Object[] values ;
        Row row;
        while (this.cs.getOlapDataReader().next()) {
            values = new Object[rowColumnSize];
            // A fresh row for each match keeps a returned row from being overwritten by a later
            // call.
            row = new SimpleRow (metaData);
            if(transRow(values, row)){
                hasNextRow = true;
                return row;
            }
        }
        return null;
    }

    @Override
    public Object[] nextAndReturnArray() {
        // 重置成员变量标记
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        Object[] values;
        boolean notNull;
        int size = this.measures.size();
        while (this.cs.getOlapDataReader().next()) {
            values = new Object[rowColumnSize];
            this.cs.getOlapDataReader().getValues(values);
            //判断度量是否全为空
            if(values[0] == null && !this.cs.isIncludeNull()) {
                //默认度量一定在最前面，如果为空，则往后循环判断是否全为空
                notNull = false;
                for(int i=0; i<size; i++) {
                    if(values[i] != null) {
                        notNull = true;
                        break;
                    }
                }
                if(!notNull) {
                    continue;
                }
            }
            hasNextRow = true;
            return values;
        }
        return null;
    }

    protected boolean transRow(Object[] values, Row row) {
        this.cs.getOlapDataReader().getValues(values);
        // For two measures and a five-value row, indexes 0 and 1 become measure values and indexes
        // 2 to 4 become column values.
        Object[] measureValues = Arrays
                .copyOf(values, this.measures.size());
        if(!this.cs.isIncludeNull() && Arrays.stream(measureValues).allMatch(e -> e == null)) {
            return false;
        }
        for (int i = this.measures.size(), size = values.length; i < size; i++) {
            row.addColumnValue(values[i]);
        }
        for (Object measureValue : measureValues) {
            row.addMeasureValue(transMeasureValue(measureValue));
        }
        if (isValidated(this.cs.getModelNum(), row, this.cs.getDataChecker())
                && (this.cs.getRowLazyFilter() == null || this.cs.getRowLazyFilter().isMatched(true, row))) {
            return true;
        }
        return false;
    }

    /**
     * 转换度量值
     * 以 /OADate 开头的时间类型值转换为 UTC 格式的日期字符串
     * @param value 原始值
     * @return 转换后的值
     */
    protected Object transMeasureValue(Object value) {
        if(value instanceof  String && ((String) value).startsWith("/OADate")){
            value= DateTimeUtils.formatDateToUTC(String.valueOf(value));
        }
        return value;
    }



}
