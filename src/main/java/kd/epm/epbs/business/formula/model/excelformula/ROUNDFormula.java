/*
 * Declares the ROUND function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class ROUNDFormula extends NormalFormula {
    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
