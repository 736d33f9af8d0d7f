/*
 * Declares the MONTH function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class MonthFormula extends NormalFormula {
    @Override
    public String getName() {
        return "MONTH";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
