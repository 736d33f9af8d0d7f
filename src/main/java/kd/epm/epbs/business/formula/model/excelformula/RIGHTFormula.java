/*
 * Declares the RIGHT function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class RIGHTFormula extends NormalFormula {
    @Override
    public String getName() {
        return "RIGHT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
