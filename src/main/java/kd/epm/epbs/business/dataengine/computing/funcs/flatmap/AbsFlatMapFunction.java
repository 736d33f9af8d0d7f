/*
 * Base class for AlgoX flat-map steps that turn one input row into zero or more output rows. The
 * constructor fixes the output row layout, falling back to the input layout when none is given,
 * and builds a position map from each output field to an input field index. flatMap passes each
 * row through before() with the environment map cached at construction, then hands it to the
 * subclass's process(), and sends every returned row to the collector. Subclasses read mapping,
 * inRowMeta and outRowMeta but do not change them.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.flatmap;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.IFunction;

/**
 * The three metadata/expression fields are fixed at construction; mapping and mapEnv can be
 * replaced through their setters.
 */
public abstract class AbsFlatMapFunction extends FlatMapFunction implements IFunction {

    protected final RowMeta inRowMeta;
    protected final FuncExpress express;
    protected final RowMeta outRowMeta;

    protected final String jobName;

    /************************系统字段idx存储，起到缓存性能的作用************************/
    // 输出字段到输入字段的映射关系
    // mapping[idx] = 输入字段下标，则 out[idx] = in[mapping[idx]]，-1表示输入中不存在
    protected int[] mapping;

    /*************************缓存公式中出现到的环境变量********************************/
    // value : FuncEnv
    protected Map<String, FuncEnv> mapEnv;

    /**
     * outRowMeta may be null, in which case the input layout is reused and each output field
     * normally maps to its own input position.
     */
    public AbsFlatMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        this.inRowMeta = inRowMeta;
        this.express = express;
        if (null == outRowMeta) {
            this.outRowMeta = this.inRowMeta;
        } else {
            this.outRowMeta = outRowMeta;
        }
        mapping = new int[this.outRowMeta.getFieldCount()];
        for (int i = 0; i < this.outRowMeta.getFieldCount(); i++) {
            // Alias is tried first, then the plain name; e.g. output fields [a, b] against input
            // fields [b, c] give mapping [-1, 0].
            int fieldIndex = inRowMeta.getFieldIndex(this.outRowMeta.getFieldAlias(i),false);
            if (fieldIndex == -1) {
                fieldIndex = inRowMeta.getFieldIndex(this.outRowMeta.getFieldName(i),false);
            }
            mapping[i] = fieldIndex;
        }

        this.jobName = jobName;
        // Built once per instance and reused by before() for every row, so the environment lookup
        // is not repeated per row.
        mapEnv = envToMap(express);
    }

    public abstract List<RowX> process(RowX inRow);

    @Override
    public void flatMap(RowX rowX, Collector out) {
        rowX = before(rowX, mapEnv);
        List<RowX> rows = process(rowX);
        if (null != rows && !rows.isEmpty()) {
            for (RowX newRow : rows) {
                out.collect(newRow);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.outRowMeta;
    }

    protected int getIndexBy(String name) {
        return getIndexBy(name, this.inRowMeta);
    }

    @Override
    public RowMeta getInRowMeta() {
        // When the input lacks FuncEnv.SYS_ENV_KEY, a new RowMeta with that string field appended
        // last is returned; inRowMeta itself is untouched, so mapping indexes stay valid. A null
        // inRowMeta returns null.
        if (null != inRowMeta && inRowMeta.getFieldIndex(FuncEnv.SYS_ENV_KEY, false) < 0) {
            Field[] oldFields = inRowMeta.getFields();
            Field[] fields = new Field[oldFields.length + 1];
            System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
            fields[oldFields.length] = new Field(FuncEnv.SYS_ENV_KEY, DataType.StringType, true);
            return new RowMeta(fields);
        }
        return this.inRowMeta;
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

    /**
     * The replacement array must have one entry per output field, because subclasses index it by
     * output position.
     */
    public void setMapping(int[] mapping) {
        this.mapping = mapping;
    }


}
