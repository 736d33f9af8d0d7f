/*
 * Computes one or more metric columns for each row from a rule expression. buildRowX first copies
 * the input columns into a new output row by name. For each comma-separated alias it picks the
 * parameters whose field prefix before the first underscore equals the alias, and has the rules
 * object build and calculate an expression from them. The result goes into the output column named
 * by that alias.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.FourFundamentalRules;

public class RuleColasmdMapFunction extends ColasmdMapFunction{

    private static final long serialVersionUID = 406707560380692808L;

    public RuleColasmdMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName,
                                  boolean ignoreException) {
        super(inRowMeta, express, outRowMeta, jobName, ignoreException);
    }

    @Override
    protected RowX buildRowX(RowX rowX, FuncParam[] params) throws Exception {
        final RowX newRow = new RowX(this.getOutRowMeta().getFieldCount());
        // The empty alias normally matches no output column, so this call only copies input values
        // whose column names also appear in the output.
        this.buildRowX(newRow, null, rowX, "");
        String[] metrics = express.getAlias().split(",");
        for (String metric : metrics) {
            FuncParam[] funcParams = findFuncParams(params, metric);
            String funcExpress = getRules().buildExpress(rowX, this.getMapEnv(), funcParams, express.getExpress());
            Object value = getRules().calculate(funcExpress);
            this.buildRowX(newRow, value, rowX, metric);
        }

        return newRow;
    }

    private FuncParam[] findFuncParams(FuncParam[] params, String metric) {
        // Example: for metric "A" with fields "A_1", "A_2" and "B_1", only the first two
        // parameters are kept.
        return Arrays.stream(params).filter(
                funcParam -> metric.equals(funcParam.getField().split("_")[0])
        ).toArray(FuncParam[]::new);
    }

    @Override
    public RowX buildRowX(RowX newRow, Object value, RowX rowX, String alias) {
        final RowMeta outRowMeta = this.getOutRowMeta();
        final RowMeta inRowMeta = this.getInRowMeta();
        final int size = outRowMeta.getFieldCount();
        int inSize = rowX.size();
        // 找到新的值；
        for (int i = 0; i < size; i++) {
            // When an output column matches the alias, it takes the value and the method returns
            // at once. The copy of old data below runs only when the alias names no output column.
            if (outRowMeta.getField(i).getName().equals(alias)) {
                newRow.set(i, value);
                return newRow;
            }
        }
        // 旧的数据；
        for (int i = 0; i < size; i++) {
            // Columns are matched by name between the output and input metadata, and an index past
            // the end of the actual row is skipped.
            int idx = this.getIndexBy(outRowMeta.getField(i).getName(), inRowMeta);
            // 如果列数不一样时，以原始信息为准；
            if (idx >= 0 && idx < inSize) {
                newRow.set(i, rowX.get(idx));
            }
        }
        return newRow;
    }


    public FourFundamentalRules getRules() {
        return rules;
    }
}
