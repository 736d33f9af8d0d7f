/*
 * Renders RUNS by converting each parameter and joining the parts with + inside one call to the
 * rule name.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.business.rules.support.RuleUtil;

@RuleFunction(RunsFormula.NAME)
public class RunsFormula extends RuleFormula {

    public static final String NAME = "RUNS";

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 将解析解析成规则引擎公式,且携带key值
     */
    @Override
    public String convertToRuleFormula() {
        List<String> list = this.getParamList().stream().map(p -> {
            if (p.getParam() instanceof Formula) {
                return ((Formula) p.getParam()).convertToRuleFormula();
            }

            // Plain parameters are formatted by RuleUtil.getExprFormatOperate instead of being
            // quoted.
            return RuleUtil.getExprFormatOperate(p);
        }).collect(Collectors.toList());


        // Line separators in the joined text, including any from nested formulas, become
        // semicolons. With no parameters the result is the rule name followed by ().
        return this.getRuleName() + "(" + String.join("+", list).replace(System.lineSeparator(), ";") + ")";
    }
}
