/*
 * Implements IFERROR with two parameters: the first parameter's value is used unless it comes back
 * as an Exception, and then the second is evaluated.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class IFERRORCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		if (pl.size() != 2) {
			f.setException(new InvalidParamException(String.format(
					ResManager.loadKDString("IFERROR函数需要2个参数，当前设置仅提供了0 或 1个参数。", "IFERRORCalculate_1",
							"epm-epbs-business", new Object[0]),
					pl.size())));
			return;
		}
		// 第一个参数计算结果为异常时取第二个参数，否则取第一个参数
		Object firstValue = calcExpr(pl.get(0));
		// Only an exception returned as a value triggers the fallback; one thrown while evaluating
		// goes up to execCalculate.
		if (firstValue instanceof Exception) {
			f.setValue(calcExpr(pl.get(1)));
		} else {
			f.setValue(firstValue);
		}

	}

	@Override
	public boolean calcErrorDefaultHandle() {
		// Makes error-valued conditions count as false.
		return true;
	}
}
