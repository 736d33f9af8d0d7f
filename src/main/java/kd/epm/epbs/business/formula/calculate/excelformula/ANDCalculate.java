/*
 * Evaluates a logical AND over two or more parameters, coercing each one with calcPredicateExpr.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

@CalculateHandle("AND")
public class ANDCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		if (pl.size() < 2) {
			f.setException(new InvalidParamException(
					ResManager.loadKDString("and函数缺失参数，需要至少2个参数。", "ANDCalculate_1",
							"epm-epbs-business", new Object[0])));
			return;
		}
		boolean b;
		try {
			// Stops at the first false parameter, so later ones are never evaluated; for 1, 0, X
			// the third is skipped and the result is false.
			for (ParamItem p : pl) {
				b = calcPredicateExpr(p);
				if (!b) {
					f.setValue(false);
					return;
				}
			}
		} catch (Exception e) {
			// Any failure while coercing a parameter, such as an unsupported type, is replaced by
			// one generic message.
			f.setException(new InvalidParamException(
					ResManager.loadKDString("and函数的最终结果必须是“通过”或“不通过”。", "ANDCalculate_2",
							"epm-epbs-business", new Object[0])));
			return;
		}
		
		f.setValue(true);
	}

}
