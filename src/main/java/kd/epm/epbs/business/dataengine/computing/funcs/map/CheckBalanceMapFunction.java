/*
 * Map step that turns the result of BalanceMapFunction into a true/false flag for each row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * Writes whether the params balance (first value less the others is zero) to the alias column.
 */
public class CheckBalanceMapFunction extends BalanceMapFunction {

    private static final long serialVersionUID = 1L;

    public CheckBalanceMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        // signum ignores scale, so 0.00 counts as balanced, whereas equals against BigDecimal.ZERO
        // would not.
        return buildRowX(balance(rowX).signum() == 0, rowX);
    }
}
