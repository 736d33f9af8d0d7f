/*
 * Base for row-by-row map functions run through the algox MapFunction contract. The constructor
 * fixes the output layout, falling back to the input layout when none is given, and works out for
 * every output column the input column that feeds it. It also builds the env map once from the
 * expression. Each call to map passes the row through before with that shared env map, then hands
 * the result to the subclass's process, which builds the output row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;

public abstract class AbsMapFunction extends MapFunction implements IFunction {
    protected final RowMeta inRowMeta;
    protected final FuncExpress express;
    protected final RowMeta outRowMeta;
    protected final String jobName;
    protected Map<String, FuncEnv> mapEnv;
    protected int[] mapping;
    public AbsMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta,String jobName) {
        this.inRowMeta = inRowMeta;
        this.express = express;
        if(null == outRowMeta) {
            this.outRowMeta = inRowMeta;
        }else {
            this.outRowMeta = outRowMeta;
        }
        int size = this.outRowMeta.getFieldCount();
        mapping = new int[size];
        // mapping[i] is the input index for output column i, or -1 when neither alias nor name
        // matches; e.g. output aliases (a, b) over input fields (b, x, a) give [2, 0].
        for (int i = 0; i < this.outRowMeta.getFieldCount(); i++) {
            // 如果别名找不到，再尝试用名称匹配
            int fieldIndex = this.inRowMeta.getFieldIndex(this.outRowMeta.getFieldAlias(i), false);
            if (fieldIndex == -1) fieldIndex = this.inRowMeta.getFieldIndex(this.outRowMeta.getFieldName(i), false);
            mapping[i] = fieldIndex;
        }
        this.jobName = jobName;
        mapEnv = envToMap(express);
    }

    public abstract RowX process(RowX rowX);

    @Override
    public final RowX map(RowX rowX){
        return process(before(rowX,mapEnv));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }
    protected RowX buildRowX(Object value,RowX rowX){
        return buildRowX(value,rowX,express.getAlias());
    }
    protected int getIndexBy(String name){
        return getIndexBy(name,inRowMeta);
    }

    @Override
    public RowMeta getInRowMeta() {
        // inRowMeta中没有__env__字段时，追加该字段
        if (null != inRowMeta && 
            inRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {
            
            // A new RowMeta is built on each call and the stored inRowMeta stays unchanged, so
            // mapping and getIndexBy keep using the layout without the extra column.
            Field[] oldFields = inRowMeta.getFields();
            Field[] fields = new Field[oldFields.length + 1];
            System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
            fields[oldFields.length] = new Field(FuncEnv.SYS_ENV_KEY, DataType.StringType, true);
            return new RowMeta(fields);
        }
        return inRowMeta;
    }

    public FuncExpress getExpress() {
        return express;
    }

    @Override
    public RowMeta getOutRowMeta() {
        return outRowMeta;
    }

    public String getJobName() {
        return jobName;
    }

    public Map<String, FuncEnv> getMapEnv() {
        return mapEnv;
    }

    public void setMapEnv(Map<String, FuncEnv> mapEnv) {
        this.mapEnv = mapEnv;
    }

    public int[] getMapping() {
        return mapping;
    }

    public void setMapping(int[] mapping) {
        this.mapping = mapping;
    }
}
