/*
 * Base for spreadsheet-style function calculators: execCalculate runs calculateFormula on each
 * formula, and shared helpers turn parameters into booleans or values, evaluating expression text
 * through the context's calculate engine. Subclasses implement calculateFormula and may override
 * calcErrorDefaultHandle to decide whether an error-valued condition counts as false.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.AbstractCalculate;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.StringExpr;

public abstract class ExcelFormulaCalculate
		extends AbstractCalculate<IFormula> {
	@Override
	protected void execCalculate(List<IFormula> formulas) {
		for (IFormula f : formulas) {
			// Each formula is guarded separately, so one failure is stored on that formula and the
			// loop goes on with the rest.
			try {
				calculateFormula(f);
			} catch (Exception e) {
				f.setException(e);
			}
		}
	}

	@Override
	protected void initFormula() {

	}

	protected abstract void calculateFormula(IFormula f);

	protected boolean calcPredicateExpr(ParamItem item) {
		Object predicateParam = item.getParam();
		return calcPredicateExpr(predicateParam);
	}

	protected boolean calcPredicateExpr(Object predicateParam) {
		if (predicateParam == null) {
			return false;
		}
		if (predicateParam instanceof Boolean) {
			return (Boolean) predicateParam;
		} else if (predicateParam instanceof String) {
			// 可能是 true/false/0/1
			if (Boolean.parseBoolean((String) predicateParam)) {
				return true;
			} else {
				if ("false".equalsIgnoreCase((String) predicateParam)) {
					return false;
				}
			}

			// Reached for any string other than true or false in any case: only exactly 1 is true,
			// so 0, yes or 1 with a leading space give false.
			return "1".equals(predicateParam);
		} else if (predicateParam instanceof Number) {
			// Numbers count as true from 1 up, so 0.5 and -3 are false while 1 and 2.7 are true.
			return ((Number) predicateParam).doubleValue() >= 1;
		} else if (predicateParam instanceof BinaryOperationExpr) {
			Object v = calSingleExpr((BinaryOperationExpr)  predicateParam);
			// The evaluated result goes through the same rules again, so a numeric result of 0
			// gives false.
			return calcPredicateExpr(v);
		} else if (predicateParam instanceof Exception) {
			if (calcErrorDefaultHandle()) {
				return false;
			} else {
				throw new KDBizException(((Exception) predicateParam).getMessage());
			}
		} else {
			throw new KDBizException(String.format(
					ResManager.loadKDString("不支持的数据类型：%s。", "ExcelFormulaCalculate_1",
							"epm-epbs-business", new Object[0]),
					predicateParam.getClass().getName()));
		}
	}

	/**
	 * 条件参数为异常时是否按 false 处理，否则抛出异常
	 */
	public boolean calcErrorDefaultHandle() {
		return false;
	}

	private Object calSingleExpr(BinaryOperationExpr predicateParam) {
		StringBuffer buffer = new StringBuffer();
		predicateParam.output(buffer, new ICustomerFormat() {

			@Override
			public void beforeOutput(Expression ex, StringBuffer sb) {

			}

			@Override
			public void afterOutput(Expression ex, StringBuffer sb) {

			}

			@Override
			public String formatOP(String op) {
				// Maps the spreadsheet operators = and <> to == and != for the engine; other
				// operators pass through.
				return "=".equals(op) ? "==" : ("<>".equals(op) ? "!=" : op);
			}
		});
		return this._ctx.getCalculateService().getCalculateEngine().calculate(buffer.toString().replace("NULL", "0"));
	}

	protected Object calcExpr(Object exprParam) {
		if (((ParamItem) exprParam).getParam() instanceof StringExpr) {
			return exprParam.toString();
		}
		// Text that is empty after trimming gives null instead of being evaluated.
		if (exprParam.toString().trim().equals("")) {
			return null;
		}
		if (((ParamItem) exprParam).getParam() instanceof BinaryOperationExpr) {
			return calSingleExpr((BinaryOperationExpr) ((ParamItem) exprParam).getParam());
		}
		// Unlike calSingleExpr, this path does not replace NULL with 0 before evaluation.
		return this._ctx.getCalculateService().getCalculateEngine().calculate(exprParam.toString());
	}
}
