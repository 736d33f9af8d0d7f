/*
 * Map step that computes ratios for each row from pairs of params and writes each quotient to the
 * column named by the pair's first param.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.common.util.D;

/**
 * Division columns (averages): the params come in pairs, dividend then divisor, both filling the same alias
 * column, which gets dividend / divisor (10 decimals, null when the divisor is empty or zero). Other columns are
 * copied by name.
 */
public class DivMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public DivMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        RowX row = buildRowX(null, rowX, null);
        FuncParam[] params = express.getParams() == null ? new FuncParam[0] : express.getParams();
        // The condition i + 1 < length stops before an unpaired last param, which is ignored; for
        // example, five params give two quotients.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Only the dividend's field chooses the target column; the divisor's field is never
            // used to place the result.
            int idx = getIndexBy(params[i].getField(), outRowMeta);
            if (idx < 0) {
                continue;
            }
            BigDecimal divisor = D.n(getValue(params[i + 1], rowX, mapEnv));
            // Scale 10 with HALF_UP means dividend 10 and divisor 3 give 3.3333333333. signum
            // treats every scale of zero alike, so a divisor of 0.00 gives null instead of an
            // ArithmeticException. convertValue then applies the column's type.
            Object v = divisor.signum() == 0 ? null
                    : D.n(getValue(params[i], rowX, mapEnv)).divide(divisor, 10, RoundingMode.HALF_UP);
            row.set(idx, outRowMeta.getDataType(idx).convertValue(v));
        }
        return row;
    }
}
