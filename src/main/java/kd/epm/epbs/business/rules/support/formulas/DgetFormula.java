/*
 * Renders DGET by first flattening any C argument groups into its own parameter list. It then
 * calls the inherited conversion and wraps the result in '+ and +'. For example, parameters x,
 * C(a,b), y become x, a, b, y before conversion.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.annotation.RuleFunction;

@RuleFunction(DgetFormula.NAME)
public class DgetFormula extends RuleFormula {

    public static final String NAME = "DGET";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String convertToRuleFormula() {
        List<ParamItem> params = new ArrayList<>();

        //添加非C的paramItem和C存在的paramItem
        this.getParamList().forEach(paramItem -> {
            if (paramItem.getParam() instanceof CFormula) {
                CFormula cFormula = (CFormula) paramItem.getParam();
                params.addAll(cFormula.getParamList());
            } else {
                params.add(paramItem);
            }
        });

        ParamList paramItems = new ParamList();
        paramItems.addAll(params);

        // The instance's own list is replaced as well as reinitialised through initParam, so later
        // calls see the flattened parameters. Only one level of C nesting is expanded per call.
        this.getParamList().clear();
        this.getParamList().addAll(params); //重新初始化到参数项

        //用展开后的参数重新初始化
        this.initParam(paramItems);

        return wrapLinkSymbol(super.convertToRuleFormula());
    }


    /**
     * dget中的字符型 before和after中的引号换成加号
     */
    private String wrapLinkSymbol(String s) {
        // If the inherited conversion yields T, the result is '+T+'.
        return "'+" + s + "+'";
    }
}
