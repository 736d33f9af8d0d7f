/*
 * Implements IF with exactly three parameters: the condition picks the second parameter when true
 * and the third when false, and only the picked one is evaluated into the formula's value.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

@CalculateHandle("IF")
public class IFCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		if (pl.size() != 3) {
			f.setException(new InvalidParamException(
					String.format(
							ResManager.loadKDString("IF函数需要3个参数，但当前设置仅提供了%d个。", "IFCalculate_1",
									"epm-epbs-business", new Object[0]),
							pl.size())));
			return;
		}
		// 如果条件满足就执行1，否则执行2
		Object p1 = pl.get(0).getParam();
		// A condition error whose text contains REF takes the true branch instead of failing; any
		// other condition error is stored on the formula.
		if (pl.get(0).getErrorMsg() != null && pl.get(0).getParam().toString().contains("REF")) {
			getValue(pl, f, 1);
			return;
		}
		if (pl.get(0).getErrorMsg() != null) {
			f.setException(new KDBizException(pl.get(0).getErrorMsg().toString()));
			return;
		}
		boolean b = calcPredicateExpr(p1);
		int i = b ? 1 : 2;
		getValue(pl, f, i);
	}

	private void getValue(ParamList pl, IFormula f, int i) {
		if (pl.get(i).getErrorMsg() != null) {
			f.setException(new KDBizException(pl.get(i).getErrorMsg().toString()));
			return;
		}
		//可能有默认参数先处理错误
		if (f.hasException()) {
			// Clears an exception already present on the formula so the branch value is not
			// reported together with it.
			f.setException(null);
		}
		f.setValue(calcExpr(pl.get(i)));
	}


	@Override
	protected Object calcExpr(Object exprParam) {
		Object param = ((ParamItem) exprParam).getParam();
		if (param instanceof Number) {
			// Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1
			// rather than its binary expansion.
			return new BigDecimal(param.toString());
		} else if (param instanceof String) {
			return param.toString();
		}
		return super.calcExpr(exprParam);
	}
}
