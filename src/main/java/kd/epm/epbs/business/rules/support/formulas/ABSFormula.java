/*
 * Renders ABS as rule-engine text under the name passed in. Each parameter is kept as is when
 * notWrapperQuote accepts it, converted recursively when it is a nested Formula, and otherwise
 * wrapped in double quotes. For example, formulaName ABS with one plain parameter x gives
 * ABS("x").
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 求绝对值的公式类
 */
@RuleFunction(ABSFormula.NAME)
public class ABSFormula extends NormalFormula {

    public static final String NAME = "ABS";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String convertToRuleFormula(String formulaName) {
        ParamList params = this.getParamList();

        // With no parameters the result is an empty string rather than a call with no arguments.
        if (CollectionUtils.isEmpty(params)) {//为空
            return "";
        }
        List<String> list = params.stream().map(p -> {
            if (notWrapperQuote(p)) {//如果已经包装了引号则不再包装
                return p.toString();
            }

            if (p.getParam() instanceof Formula) {//如果参数是公式，则转换成规则引擎公式
                return ((Formula) p.getParam()).convertToRuleFormula();
            }

            return "\""+ p +"\"";//如果参数不是公式，则添加引号
        }).collect(Collectors.toList());

        return formulaName + "(" + String.join(",", list) + ")";
    }
}
