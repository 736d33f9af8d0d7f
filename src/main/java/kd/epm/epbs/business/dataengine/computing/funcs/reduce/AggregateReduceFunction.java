/*
 * Reduces a group of rows to one output row, applying each parameter's MIN, MAX, COUNT or SUM
 * operator to the output cell named by its field. The constructor rejects unsupported parameter
 * types before any row is seen. process seeds the result from the first row and then runs every
 * row through the operator helpers, and each helper finds its cell in the output row meta and
 * updates it in place. Fields absent from the output meta are skipped, and toBigDecimal turns any
 * conversion failure into null, which the helpers treat as not numeric.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.common.util.D;

/**
 * 聚合处理类
 */
public class AggregateReduceFunction extends AbsReduceFunction {


    public AggregateReduceFunction(RowMeta inRowMeta, ReduceExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        // Validation runs once at construction, so a bad type fails before any row is processed;
        // null params skip the check entirely.
        if (null != express.getParams()) {
            for (FuncParam param : express.getParams()) {
                // COUNT never reads the field value, so its type is not checked.
                if (param.getOpt() == FuncParamOptEnum.COUNT) {
                    continue;
                }
                DataType type = param.getType();
                // Only Long, BigDecimal, Double, Integer and String pass; any other type throws a
                // KDBizException formatted with the type name.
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
        // Every row, including the one that seeds resultRow, goes through the operators once, so the
        // SUM and COUNT cells of the seed start empty. No rows gives null, and null params give the
        // seed row with nothing applied.
        for (RowX row : rows) {
            if (null == resultRow) {
                // buildRowX is called only for the first row; later rows are folded into this same
                // row object.
                resultRow = buildRowX(null, row, null);
                for (FuncParam param : null == express.getParams() ? new FuncParam[0] : express.getParams()) {
                    int idx = getIndexBy(param.getField(), outRowMeta);
                    // An index below zero means the field is not in the output meta, so no cell is
                    // cleared for it.
                    if (idx >= 0 && (param.getOpt() == FuncParamOptEnum.SUM || param.getOpt() == FuncParamOptEnum.COUNT)) {
                        resultRow.set(idx, null);
                    }
                }
            }
            if (null != express.getParams()) {
                for (FuncParam param : express.getParams()) {
                    // Only MIN, MAX, COUNT and SUM are handled; any other operator value does
                    // nothing here.
                    switch (param.getOpt()) {
                        case MIN:
                            maxOrMin(param, row, resultRow, false);
                            break;
                        case MAX:
                            maxOrMin(param, row, resultRow, true);
                            break;
                        case COUNT:
                            count(param, resultRow);
                            break;
                        case SUM:
                            sum(param, row, resultRow);
                            break;
                    }
                }
            }
        }
        return resultRow;
    }

    /**
     * 统计数量，不区分语义
     *
     * @param param     参数
     * @param resultRow 结果数据
     */
    protected void count(FuncParam param, RowX resultRow) {
        int idx = getIndexBy(param.getField(), outRowMeta);
        if (idx < 0) {
            return;
        }
        // Adds one per call on top of what D.l returns for the cell; the cell starts null after
        // seeding, so the count grows by one for each row.
        long rs = D.l(resultRow.get(idx)) + 1;
        resultRow.set(idx, rs);
    }

    /**
     * 最大最小值。不区分语义
     *
     * @param param     参数
     * @param rowX      当前行数据
     * @param resultRow 汇总行数据
     * @param isMax     是否是最大值
     */
    protected void maxOrMin(FuncParam param, RowX rowX, RowX resultRow, boolean isMax) {
        // The value is evaluated before the index check, so getValue runs even for fields missing
        // from the output meta.
        Object value = getValue(param, rowX, getMapEnv());
        DataType type = param.getType();
        int idx = getIndexBy(param.getField(), outRowMeta);
        if (idx < 0) {
            return;
        }


        // The Long, Double and Integer branches compare both sides after D.l, D.d or D.i, so the
        // cell is always rewritten with a value of that primitive type.
        if (type.equals(DataType.LongType)) {
            if (isMax) {
                resultRow.set(idx, Math.max(D.l(resultRow.get(idx)), D.l(value)));
            } else {
                resultRow.set(idx, Math.min(D.l(resultRow.get(idx)), D.l(value)));
            }
        } else if (type.equals(DataType.BigDecimalType)) {
            BigDecimal v = toBigDecimal(value);
            // An empty cell simply takes the converted value, which is itself null when the value
            // is not numeric.
            if (null == resultRow.get(idx)) {
                resultRow.set(idx, v);
            } else {
                // The cell changes only when both the new value and the old cell are numeric; e.g.
                // MAX over a cell of 5 and a value of 3 keeps 5, MIN gives 3.
                if (null != v) {
                    BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                    if (null != vOld) {
                        if (isMax) {
                            resultRow.set(idx, vOld.max(D.n(value)));
                        } else {

                            resultRow.set(idx, vOld.min(D.n(value)));
                        }

                    }
                }
            }
        } else if (type.equals(DataType.DoubleType)) {
            if (isMax) {

                resultRow.set(idx, Math.max(D.d(resultRow.get(idx)), D.d(value)));
            } else {

                resultRow.set(idx, Math.min(D.d(resultRow.get(idx)), D.d(value)));
            }
        } else if (type.equals(DataType.IntegerType)) {
            if (isMax) {
                resultRow.set(idx, Math.max(D.i(resultRow.get(idx)), D.i(value)));
            } else {

                resultRow.set(idx, Math.min(D.i(resultRow.get(idx)), D.i(value)));
            }
        } else {
            // This is the fallback for String and other types. A non-numeric value overwrites the
            // cell with the current row's value. A numeric one is compared with the cell read as
            // BigDecimal, or replaces the cell when the cell is not numeric.
            BigDecimal bigDecimal = toBigDecimal(value);
            if (null == bigDecimal) {
                if (type.equals(DataType.StringType)) {
                    //不比较大小，对于String取当前行的值。
                    resultRow.set(idx, D.s(value));
                } else {
                    resultRow.set(idx, value);
                }

            } else {
                BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                if (null == vOld) {
                    resultRow.set(idx, bigDecimal);
                } else if (isMax) {
                    resultRow.set(idx, vOld.max(bigDecimal));
                } else {
                    resultRow.set(idx, vOld.min(bigDecimal));
                }
            }
        }

    }


    /**
     * 求和处理方法。对于非支持前做相应判断，不支持则默认透传
     *
     * @param param     参数
     * @param rowX      当前行数据
     * @param resultRow 汇总行数据
     */

    protected void sum(FuncParam param, RowX rowX, RowX resultRow) {
        Object value = getValue(param, rowX, getMapEnv());
        DataType type = param.getType();
        int idx = getIndexBy(param.getField(), outRowMeta);
        if (idx < 0) {
            return;
        }

        // Long, Double and Integer totals add the converted cell and value; the Integer total uses
        // int arithmetic and wraps past Integer.MAX_VALUE.
        if (type.equals(DataType.LongType)) {
            long rs = D.l(resultRow.get(idx)) + D.l(value);
            resultRow.set(idx, rs);
        } else if (type.equals(DataType.BigDecimalType)) {
            BigDecimal v = toBigDecimal(value);
            // The first numeric value fills an empty cell; afterwards a value is added only when
            // it and the cell are both numeric, e.g. a cell of 10 and a value of 2.5 give 12.5,
            // while a non-numeric value leaves 10.
            if (null == resultRow.get(idx)) {
                resultRow.set(idx, v);
            } else {
                if (null != v) {
                    BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                    if (null != vOld) {
                        resultRow.set(idx, vOld.add(D.n(value)));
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
            // A non-numeric value replaces the running total with the current row's value. A later
            // numeric value is then added to that cell read as BigDecimal, or replaces the cell
            // when the cell is not numeric.
            BigDecimal bigDecimal = toBigDecimal(value);
            if (null == bigDecimal) {
                if (type.equals(DataType.StringType)) {
                    //不求和，对于String取当前行的值。
                    resultRow.set(idx, D.s(value));
                } else {
                    resultRow.set(idx, value);
                }

            } else {
                BigDecimal vOld = toBigDecimal(resultRow.get(idx));
                resultRow.set(idx, null == vOld ? bigDecimal : vOld.add(bigDecimal));
            }
        }


    }

    /**
     * 转为BigDecimal; 如果不是合法数字则返回null
     *
     * @param val 值
     * @return 数值，无法转换时为null
     */
    protected BigDecimal toBigDecimal(Object val) {
        // Any exception from D.n, not only a number format error, is reported as null, which the
        // callers read as not numeric.
        try {
            return D.n(val);
        } catch (Exception e) {
            return null;
        }
    }
}
