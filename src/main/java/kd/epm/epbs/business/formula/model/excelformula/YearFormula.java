/*
 * Declares the YEAR function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class YearFormula extends NormalFormula {
    @Override
    public String getName() {
        return "YEAR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
