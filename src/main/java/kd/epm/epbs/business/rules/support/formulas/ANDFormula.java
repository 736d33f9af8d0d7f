/*
 * Renders AND for the rule engine and marks it as supported in Excel. Nested Formula parameters
 * are converted recursively, and other parameters are inserted through toString without quotes. So
 * the parameters a>1 and a nested OR become the rule name followed by (a>1,<converted OR>).
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.util.CollectionUtils;

@RuleFunction(ANDFormula.NAME)
public class ANDFormula extends NormalFormula {

    public static final String NAME = "AND";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    @Override
    public String convertToRuleFormula() {
        // An empty parameter list renders as the literal false instead of a call.
        if (CollectionUtils.isEmpty(getParamList())) {//参数为空
            return "false";
        }

        //如果参数有公式，则进行子公式计算
        List<String> list = getParamList().stream().map(p -> {
            if (p.getParam() instanceof Formula) {
                return ((Formula) p.getParam()).convertToRuleFormula();
            }

            return p.toString();
        }).collect(Collectors.toList());

        return this.getRuleName() + "(" + String.join(",", list) + ")";
    }

}
