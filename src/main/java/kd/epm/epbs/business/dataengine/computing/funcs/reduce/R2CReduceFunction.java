/*
 * Group reduce that pivots rows holding one measure each into a single row for each group.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.common.constant.DimConstant;

/**
 * Rows to columns: the rows of one group (same dimension members) hold one measure each, named by their
 * "Metric" member, with the value in FMONEY; the group gives one row with the dimensions and each measure's
 * value in the output column of that name. A measure without an output column is left out.
 */
public class R2CReduceFunction extends AbsReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String METRIC = "Metric";

    public R2CReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
    }

    @Override
    public RowX process(Iterable<RowX> rows) {
        // If either lookup returns -1, no measure is placed and the group yields only its copied
        // first row.
        int metricIdx = getIndexBy(METRIC, inRowMeta);
        int valueIdx = getIndexBy(DimConstant.MEASURE_KEY, inRowMeta);
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                // The group's first row seeds the result, so all non-measure columns come from it.
                // An empty group leaves result null, and reduce then emits nothing.
                result = buildRowX(null, row, null);
            }
            Object metric = metricIdx < 0 ? null : row.get(metricIdx);
            int idx = metric == null || valueIdx < 0 ? -1 : getIndexBy(metric.toString(), outRowMeta);
            if (idx >= 0) {
                // Values are stored as read, with no conversion to the column type, and a later
                // row with the same metric overwrites an earlier one. Example: rows (Metric Sales,
                // value 10) and (Metric Cost, value 4) give one row with Sales 10 and Cost 4.
                result.set(idx, row.get(valueIdx));
            }
        }
        return result;
    }
}
