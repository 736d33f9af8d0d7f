/*
 * Resolves a reference formula by looking up the value for the formula's UUID and its first
 * parameter, unwrapping a CalcQueue to the value it holds.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class ReferenceCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        Object v = getRefValue(f.getUUID(), f.getParamList().get(0));

        if (v instanceof CalcQueue) {
            f.setValue(CalcQueue.class.cast(v).getValue());
        } else {
            f.setValue(v);
        }
    }
}
