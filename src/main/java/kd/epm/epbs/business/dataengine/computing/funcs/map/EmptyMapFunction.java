/*
 * Copies each output column from the input column the base class mapped to it, adjusting the value
 * by the output data type: strings are trimmed, dates are copied into new Date objects, and
 * BigDecimal columns are converted through D.n. Other types pass through unchanged. Output columns
 * with no matching input column, or whose input value is null, are set to null.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.common.util.D;

public class EmptyMapFunction extends AbsMapFunction{
    private static final Log log = LogFactory.getLog(EmptyMapFunction.class);
    public EmptyMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta,String jobName) {
        super(inMeta, express, outMeta,jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        int size = outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        for (int i = 0; i < size; i++) {
            if (mapping[i] >= 0) {
                DataType dataType = outRowMeta.getDataType(i);
                Object o = rowX.get(mapping[i]);
                if(null == o){
                    newRow.set(i,null);
                }else if(DataType.StringType.equals(dataType)){
                    newRow.set(i,o.toString().trim());
                }else if(DataType.DateType.equals(dataType)){
                    if(o instanceof java.util.Date){
                        Date d = (Date) o;
                        // A new Date is stored so the output row does not share the input's Date
                        // object.
                        newRow.set(i,new Date(d.getTime()));
                    }else if(o instanceof String){
                        Date d = D.toDate((String) o);
                        if(d != null) {
                            newRow.set(i, new Date(d.getTime()));
                        }
                    }
                }else if(DataType.BigDecimalType.equals(dataType)){
                    // Numbers of any type become BigDecimal; trailing zeros go, e.g. 1.500 becomes 1.5 and 100 becomes 1E+2.
                    newRow.set(i,D.n(o).stripTrailingZeros());
                }else{
                    newRow.set(i,o);
                }
            }else {
                newRow.set(i,null);
            }
        }
        return newRow;
    }
}
