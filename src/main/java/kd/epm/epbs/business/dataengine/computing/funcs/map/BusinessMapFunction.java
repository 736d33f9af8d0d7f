/*
 * Map step that overwrites chosen output columns of each row with param values after the input
 * columns have been copied.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

/**
 * Copies the columns by name, then writes each param's value (column, variable or constant) to the column its
 * field names, converted to that column's type.
 */
public class BusinessMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public BusinessMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        // The output row is built from the input row first, so the params only need to name the
        // columns they change.
        RowX row = buildRowX(null, rowX, null);
        if (express.getParams() != null) {
            for (FuncParam p : express.getParams()) {
                int idx = getIndexBy(p.getField(), outRowMeta);
                // A param whose field is not in the output layout is skipped without error. When
                // later params name the same column, they overwrite earlier ones.
                if (idx >= 0) {
                    row.set(idx, outRowMeta.getDataType(idx).convertValue(getValue(p, rowX, mapEnv)));
                }
            }
        }
        return row;
    }
}
