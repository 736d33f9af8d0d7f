/*
 * Computes the OR function over two or more predicate parameters, returning true at the first
 * parameter that evaluates to true and false if none do.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

/**
 *  Description: or函数
 *
 */

@CalculateHandle(value = "OR")
public class ORCalculate extends ExcelFormulaCalculate {
	@SuppressWarnings(value = "unchecked")
	@Override
	protected void calculateFormula(IFormula formula) {
		ParamList pl = formula.getParamList();
		// Fewer than two parameters is rejected before anything is evaluated.
		if (pl.size() < 2) {
			formula.setException(new InvalidParamException(ResManager.loadKDString("or函数参数数量错误，需要至少2个参数。", "ORCalculate_1", "epm-epbs-business")));
			return;
		}
		try {
			for (ParamItem paramItem : pl) {

				// Evaluation short-circuits, so parameters after the first true one are never
				// calculated.
				if (calcPredicateExpr(paramItem)) {
					formula.setValue(true);
					return;
				}

			}

		} catch (Exception e) {
			// Any failure, including a parameter that cannot act as a predicate, is replaced by
			// one fixed message that the result must be pass or fail.
			formula.setException(new InvalidParamException(ResManager.loadKDString("or函数的最终结果必须是“通过“或”不通过”。", "ORCalculate_2", "epm-epbs-business")));
			return;
		}
		formula.setValue(false);
	}
}
