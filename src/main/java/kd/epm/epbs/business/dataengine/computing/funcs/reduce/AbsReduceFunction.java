/*
 * Adapts the algo engine's group reduce to a rule of at most one row for each group: subclasses
 * implement process over a group's rows, and reduce passes any result on to the collector. It also
 * implements IFunction, exposing the input and output layouts and the env map built from the
 * express.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.IFunction;

/**
 * Base of the group reduces: the rows of one group go to process, whose row (if any) is collected. A null output
 * layout means the input layout.
 */
public abstract class AbsReduceFunction extends GroupReduceFunction implements IFunction {

    private static final long serialVersionUID = 1L;

    protected final RowMeta inRowMeta;
    protected final ReduceExpress express;
    protected final RowMeta outRowMeta;
    protected final String jobName;
    protected final Map<String, FuncEnv> mapEnv;

    protected AbsReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        this.inRowMeta = inRowMeta;
        this.express = express;
        // A zero-field output layout also falls back to the input layout, so getResultRowMeta does
        // not return an empty layout when an input layout was given.
        this.outRowMeta = outRowMeta == null || outRowMeta.getFieldCount() == 0 ? inRowMeta : outRowMeta;
        this.jobName = jobName;
        // Built once at construction from the express and read by subclasses for every group.
        this.mapEnv = envToMap(express);
    }

    /**
     * Returning null makes reduce emit nothing for the group, which is how a subclass drops a
     * group.
     */
    public abstract RowX process(Iterable<RowX> rows);

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX row = process(rows);
        if (row != null) {
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return outRowMeta;
    }

    @Override
    public RowMeta getInRowMeta() {
        return inRowMeta;
    }

    @Override
    public RowMeta getOutRowMeta() {
        return outRowMeta;
    }

    public Map<String, FuncEnv> getMapEnv() {
        return mapEnv;
    }
}
