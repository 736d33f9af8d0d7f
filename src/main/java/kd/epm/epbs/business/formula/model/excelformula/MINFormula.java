/*
 * Declares the MIN function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class MINFormula extends NormalFormula {
    @Override
    public String getName() {
        return "MIN";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
