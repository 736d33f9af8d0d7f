/*
 * A filter step whose test scans a row's values and keeps the row at the first non-null value; the
 * layout, express and job name are stored and returned by getters.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * Drops rows whose values are all null.
 */
public class EmptyRowFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final FilterExpress express;
    private final String jobName;

    /**
     * Takes the same arguments as ConditionFilterFunction's constructor, so either filter can be
     * built from one set of inputs.
     */
    public EmptyRowFilterFunction(RowMeta rowMeta, FilterExpress express, String jobName) {
        this.rowMeta = rowMeta;
        this.express = express;
        this.jobName = jobName;
    }

    @Override
    public boolean test(RowX row) {
        // Stops at the first non-null value. A zero-width row has no values and is dropped.
        for (Object v : row.values()) {
            if (v != null) {
                return true;
            }
        }
        return false;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public FilterExpress getExpress() {
        return express;
    }

    public String getJobName() {
        return jobName;
    }
}
