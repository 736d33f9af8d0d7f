/*
 * Declares the LEFT function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class LEFTFormula extends NormalFormula {
    @Override
    public String getName() {
        return "LEFT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
