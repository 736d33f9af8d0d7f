/*
 * Declares the MAX function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class MAXFormula extends NormalFormula {
    @Override
    public String getName() {
        return "MAX";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
