/*
 * Sums the configured parameter fields of a group of rows into one output row. The constructor
 * checks every parameter type, process builds the result row from the first row and passes each
 * later row to sum, and sum updates the output cell of each parameter found in the output row
 * meta. With no parameters the group collapses to a row built from its last row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.common.util.D;

/**
 * 求和处理类
 */
public class SumReduceFunction extends AbsReduceFunction {


    public SumReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // Every parameter is checked, since no operator is exempt here; an unsupported type throws
        // a KDBizException naming that type.
        if (null != express.getParams()) {
            for (FuncParam param : express.getParams()) {
                DataType type = param.getType();
                if (!type.equals(DataType.LongType) && !type.equals(DataType.BigDecimalType) && !type.equals(DataType.DoubleType)
                        && !type.equals(DataType.IntegerType) && !type.equals(DataType.StringType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持SUM算子。", "SumReduceFunction_1", "epm-epml-business", new Object[0]), type.getName()));
                }
            }
        }

    }

    @Override
    public RowX process(Iterable<RowX> rows) {
        RowX resultRow = null;
        // No parameters means nothing to add, so only the last row is kept; an empty group returns
        // null.
        if (null == express.getParams() || express.getParams().length == 0) {
            RowX last = null;
            for (RowX row : rows) {
                last = row;
            }

            if (null == last) {
                return last;
            }

            return buildRowX(null, last, null);
        } else {
            for (RowX row : rows) {

                // The first row goes only to buildRowX and never through sum, so sum starts from
                // the second row and adds into whatever buildRowX put in each cell.
                if (null == resultRow) {
                    resultRow = buildRowX(null, row, null);

                } else {
                    sum(express.getParams(), row, resultRow);

                }

            }
        }
        return resultRow;
    }

    private void sum(FuncParam[] params, RowX rowX, RowX resultRow) {
        for (FuncParam param : params) {
            Object value = getValue(param, rowX, getMapEnv());
            DataType type = param.getType();
            // Parameters whose field is not in the output meta are skipped, but their value is
            // still evaluated first.
            int idx = getIndexBy(param.getField(), outRowMeta);
            if (idx < 0) {
                continue;
            }

            // Long, Double and Integer cells are replaced by the converted cell plus the converted
            // value, e.g. a Long cell of 7 and a value of 5 give 12.
            if (type.equals(DataType.LongType)) {
                long rs = D.l(resultRow.get(idx)) + D.l(value);
                resultRow.set(idx, rs);
            } else if (type.equals(DataType.BigDecimalType)) {
                BigDecimal v = toBigDecimal(value);
                // An empty cell takes the value as BigDecimal, or as the D.s string when it is not
                // numeric.
                if (null == resultRow.get(idx)) {
                    if (null != v) {
                        resultRow.set(idx, v);
                    } else {
                        //算子注册为数值类型，但是具体字段类型为字符串。
                        resultRow.set(idx, D.s(value));
                    }
                } else {
                    // A filled cell grows only if both the value and the cell are numeric, so a
                    // cell holding a non-numeric string stays unchanged for the rest of the group.
                    if (null != v) {
                        BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                        if (null != vOld) {
                            BigDecimal rs = vOld.add(D.n(value));
                            resultRow.set(idx, rs);
                        }
                    }

                }
            } else if (type.equals(DataType.DoubleType)) {
                double rs = D.d(resultRow.get(idx)) + D.d(value);
                resultRow.set(idx, rs);
            } else if (type.equals(DataType.IntegerType)) {
                int rs = D.i(resultRow.get(idx)) + D.i(value);
                resultRow.set(idx, rs);
            } else {
                // A non-numeric value overwrites the cell with this row's value. A numeric value
                // is added to the cell read as BigDecimal, or replaces a non-numeric cell.
                BigDecimal bigDecimal = toBigDecimal(value);
                if (null == bigDecimal) {
                    if (type.equals(DataType.StringType)) {
                        //不求和，对于String取当前行的值。
                        resultRow.set(idx, D.s(value));
                    } else {
                        resultRow.set(idx, value);
                    }
                } else {
                    BigDecimal old = toBigDecimal(resultRow.get(idx));
                    BigDecimal rs = null == old ? bigDecimal : old.add(bigDecimal);
                    resultRow.set(idx, rs);
                }

            }

        }

    }

    private BigDecimal toBigDecimal(Object val) {
        // Any exception from D.n is turned into null, the not-numeric signal used by sum.
        try {
            return D.n(val);
        } catch (Exception e) {
            return null;
        }
    }
}
