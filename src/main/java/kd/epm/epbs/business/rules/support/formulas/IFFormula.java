/*
 * Renders IF for the rule engine and marks it as supported in Excel. Nested Formula parameters are
 * converted recursively, and other parameters go in through toString without quotes. Parameters c,
 * x and a nested formula give the rule name followed by (c,x,<converted formula>).
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 如果公式类
 */
@RuleFunction(IFFormula.NAME)
public class IFFormula extends RuleFormula {

    public static final String NAME = "IF";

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
        // Unlike AND, OR and NOT, an empty parameter list yields an empty string rather than
        // false.
        if (CollectionUtils.isEmpty(getParamList())) {//参数为空
            return "";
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
