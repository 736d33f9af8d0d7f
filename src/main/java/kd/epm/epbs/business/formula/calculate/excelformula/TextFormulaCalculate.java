/*
 * Base for text functions: validates the parameter count against subclass limits, evaluates each
 * parameter into a string kept in paramMap by position, and then lets the subclass build the
 * result in fillBackValue. Every failure, from a wrong count to an error returned or thrown while
 * evaluating a parameter, is set on the formula with setException and stops processing before
 * fillBackValue.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.util.AreaReference;

public abstract class TextFormulaCalculate extends ExcelFormulaCalculate {
    /**
     * Keyed by parameter index. Parameters that evaluate to null leave no entry, so the keys can
     * have gaps.
     */
    protected Map<Integer, String> paramMap = new HashMap<>();

    @Override
    protected void calculateFormula(IFormula f) {
        // Cleared on each call so values from the previous formula do not remain.
        paramMap.clear();
        ParamList paramList = f.getParamList();

        if (paramList == null || paramList.size() < this.getMinParamSize()) {
            f.setException(new KDBizException(
                String.format(ResManager.loadKDString("参数不允许少于%s个。", "TextFormulaCalculate_1", "epm-epbs-business"),
                    this.getMinParamSize())));
            return;
        } else if (paramList.size() > this.getMaxParamSize()) {
            f.setException(
                new KDBizException(String.format(ResManager.loadKDString("参数不能超过%s个。", "TextFormulaCalculate_2", "epm-epbs-business"),
                    this.getMaxParamSize())));
            return;
        }

        try {
            for (int i = 0; i < paramList.size(); i++) {
                ParamItem paramItem = paramList.get(i);

                Object param = calcExpr(paramItem);
                if (param == null) {
                    continue;
                }

                // calcExpr returns some errors instead of throwing them, such as the one from
                // calcAreaRef.
                if (param instanceof Exception) {
                    f.setException((Exception)param);
                    return;
                }
                // Decimal numbers are stored without trailing zeros
                if (param instanceof Number && param.toString().contains(".")) {
                    // So 1.50 is stored as 1.5 and 2.00 as 2, while values without a point keep
                    // their text.
                    param = new BigDecimal(param.toString()).stripTrailingZeros().toPlainString();
                }
                this.paramMap.put(i, param.toString());
            }
        } catch (Exception e) {
            f.setException(e);
            return;
        }

        this.fillBackValue(f);
    }

    @Override
    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem)exprParam).getParam();

        if (param instanceof AreaReference) {

            return this.calcAreaRef((AreaReference)param);
        } else if (param instanceof Number) {

            return new BigDecimal(param.toString());
        } else if (param instanceof String) {

            return param.toString();
        }

        return super.calcExpr(exprParam);
    }

    /**
     * Area references are not supported by default; returns the error to report.
     */
    protected Object calcAreaRef(AreaReference param) {
        return new KDBizException(ResManager.loadKDString("参数不支持选择区域", "TextFormulaCalculate_3", "epm-epbs-business"));
    }

    protected abstract void fillBackValue(IFormula f);

    protected abstract int getMaxParamSize();

    protected abstract int getMinParamSize();
}
