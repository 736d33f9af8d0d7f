/*
 * Implements ROUND by checking for exactly two parameters, evaluating the first as an expression
 * through the context's calculate engine, and rounding a numeric result half-up to the scale given
 * by the second. Parameter problems are reported through setException rather than thrown.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

@CalculateHandle("ROUND")
public class ROUNDCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 2) {
            f.setException(
                new InvalidParamException(ResManager.loadKDString("round函数缺失参数，需要2个参数。", "ROUNDCalculate_1", "epm-epbs-business")));
            return;
        }
        Object firstParam = pl.get(0).getParam();
        // A missing first parameter yields zero before the scale is even checked.
        if (null == firstParam) {
            f.setValue(BigDecimal.ZERO);
            return;
        }
        if (StringUtils.isEmpty(firstParam.toString())) {
            f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第1个参数不能为空。", "ROUNDCalculate_2", "epm-epbs-business")));
            return;
        }
        int scale;
        try {
            scale = Integer.parseInt(pl.get(1).getParam().toString());
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("round函数的第2个参数必须是整数。", "ROUNDCalculate_3", "epm-epbs-business")));
            return;
        }
        // Every occurrence of the text NULL is replaced by 0 before evaluation.
        Object v = _ctx.getCalculateService().getCalculateEngine().calculate(firstParam.toString().replace("NULL", "0"));
        // A null result leaves the formula's value unset.
        if (v != null) {
            if (v instanceof BigDecimal) {
                // Half-up rounding: 2.345 at scale 2 gives 2.35, and a negative scale rounds left
                // of the point, so 1234 at scale -2 gives 1.2E+3.
                f.setValue(((BigDecimal)v).setScale(scale, BigDecimal.ROUND_HALF_UP));
            } else if (v instanceof Number) {
                // Other numbers are converted through their string form, so a Double keeps its
                // printed digits rather than its exact binary value.
                f.setValue(new BigDecimal(v.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP));
            } else {
                // Non-numeric results are stored unrounded.
                f.setValue(v);
            }
        }
    }
}
