/*
 * Returns the first parameter's raw value unchanged as the formula's result, with no parameter
 * count check.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class AreaRefCalculate extends ExcelFormulaCalculate {


    @Override
    protected void calculateFormula(IFormula f) {
            f.setValue(f.getParamList().get(0).getParam());
    }

}
