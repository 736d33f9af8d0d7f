/*
 * Computes the absolute value of a formula's single parameter, evaluating it through the context's
 * calculate engine and storing either the result or an InvalidParamException on the formula.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

@CalculateHandle("ABS")
public class ABSCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		Object v;
		if (pl.size() != 1) {
			f.setException(new InvalidParamException(
					String.format(
							ResManager.loadKDString("abs函数只能有1个参数，但当前设置了%d个。", "ABSCalculate_1", "epm-epbs-business",
									new Object[0]),
							pl.size())));
			return;
		}
		Object p1 = pl.get(0).getParam();
		// A null parameter counts as zero; otherwise any NULL text in the parameter is replaced by
		// 0 before evaluation, so A1+NULL is evaluated as A1+0.
		if (p1 == null) {
			v = BigDecimal.ZERO;
		} else {
			v = this._ctx.getCalculateService().getCalculateEngine().calculate(p1.toString().replace("NULL", "0"));
		}
		if (!(v instanceof Number)) {
			f.setException(
					new InvalidParamException(ResManager.loadKDString("abs函数里最终结果必须是数字类型。", "ABSCalculate_2",
							"epm-epbs-business", new Object[0])));
			return;
		}
		if (v instanceof BigInteger) {
			BigInteger b = (BigInteger) v;
			f.setValue(b.abs());
		} else if (v instanceof Long) {
			Long b = (Long) v;
			f.setValue(Math.abs(b));
		} else if (v instanceof Integer) {
			Integer b = (Integer) v;
			f.setValue(Math.abs(b));
		} else {
			// Any other Number, such as a Double, fails this cast; execCalculate catches that and
			// records it on the formula.
			f.setValue(((BigDecimal) v).abs());
		}
	}

}
