/*
 * Declares the SUM function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class SumFormula extends NormalFormula {
    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
