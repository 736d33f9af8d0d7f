/*
 * Evaluates per-row arithmetic by substituting text. buildExpress resolves each FuncParam from a
 * ROWX column of the constructor's meta, from an environment variable, or as a constant, turns it
 * into a BigDecimal and splices its plain form into the expression. calculate then hands the
 * finished text to ColasmdFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.ColasmdFunction;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * Arithmetic over row values: each param's field name in the expression text is replaced by the param's value,
 * and the text is then calculated as COLASMD does.
 */
public class FourFundamentalRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta meta;

    public FourFundamentalRules(RowMeta meta) {
        this.meta = meta;
    }

    /**
     * The expression with every param field name replaced by its value (a null value counts as 0, a negative
     * one is bracketed). Longer names are replaced first, so AMT_10 is not hit by AMT_1.
     */
    public String buildExpress(RowX row, Map<String, FuncEnv> env, FuncParam[] params, String express) {
        String text = express == null ? "" : express;
        if (params == null) {
            return text;
        }
        // Sorting a copy leaves the caller's params in their original order.
        FuncParam[] sorted = params.clone();
        // Descending by field length. If AMT_1 = 5 were replaced first, "AMT_10+1" would become
        // "50+1" before AMT_10's own value was used. A null field sorts as length 0 and is skipped
        // below.
        Arrays.sort(sorted, Comparator.comparingInt((FuncParam p) -> p.getField() == null ? 0 : p.getField().length())
                .reversed());
        for (FuncParam p : sorted) {
            if (p.getField() == null || p.getField().isEmpty()) {
                continue;
            }
            BigDecimal v = D.n(value(p, row, env));
            // The brackets keep the sign attached: "a-b" with b = -3 becomes "a-(-3)" rather than
            // "a--3". toPlainString avoids exponent notation, so 1000 stays "1000" and never
            // becomes "1E+3".
            String s = v.signum() < 0 ? "(" + v.toPlainString() + ")" : v.toPlainString();
            // Every occurrence of the field name in the text is replaced, not only the first.
            text = text.replace(p.getField(), s);
        }
        return text;
    }

    /**
     * Resolves a param the same way as IFunction.getValue, but looks up ROWX columns in the meta
     * given to the constructor.
     */
    private Object value(FuncParam p, RowX row, Map<String, FuncEnv> env) {
        if (p.getRef() == FuncParamRefEnum.ROWX) {
            int idx = meta.getFieldIndex(Objects.toString(p.getValue(), null), false);
            return idx >= 0 && idx < row.size() ? row.get(idx) : null;
        }
        if (p.getRef() == FuncParamRefEnum.ENV) {
            FuncEnv e = env == null || p.getValue() == null ? null
                    : env.get(p.getValue().toString().toUpperCase(Locale.ENGLISH));
            return e == null ? null : e.getValue();
        }
        return p.getValue();
    }

    /** The value of an arithmetic text ("+ - * /", brackets), rounded as COLASMD rounds. */
    public Object calculate(String express) {
        // A new ColasmdFunction is built on each call, with the text as its only argument.
        return new ColasmdFunction().call(new Object[]{express});
    }
}
