/*
 * Map step that subtracts values within one row. balance is protected, so CheckBalanceMapFunction
 * reuses the same arithmetic for its check.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.common.util.D;

/**
 * Writes the balance to the alias column: the first param's value less the other params' values (null as 0).
 * Other columns are copied by name.
 */
public class BalanceMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public BalanceMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    /**
     * With no params the result is zero, and with one param it is that value. Example: params 100,
     * 30 and 20 give 100 - 30 - 20 = 50.
     */
    protected BigDecimal balance(RowX rowX) {
        BigDecimal b = BigDecimal.ZERO;
        if (express.getParams() != null) {
            for (int i = 0; i < express.getParams().length; i++) {
                BigDecimal v = D.n(getValue(express.getParams()[i], rowX, mapEnv));
                // The first value replaces the starting zero instead of being subtracted from it,
                // which is why the index is checked.
                b = i == 0 ? v : b.subtract(v);
            }
        }
        return b;
    }

    @Override
    public RowX process(RowX rowX) {
        // The balance goes to buildRowX together with the input row, which fills the remaining
        // columns.
        return buildRowX(balance(rowX), rowX);
    }
}
