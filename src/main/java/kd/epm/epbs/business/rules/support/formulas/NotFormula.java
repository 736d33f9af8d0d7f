/*
 * Renders NOT for the rule engine. Nested Formula parameters are converted recursively and others
 * go in through toString unquoted. Unlike AND, OR and IF, it keeps the default of no Excel
 * support.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 非公式类
 */
@RuleFunction(NotFormula.NAME)
public class NotFormula extends RuleFormula {

    public static final String NAME = "NOT";

    @Override
    public String getName() {
        return NAME;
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
