/*
 * Declares the CONCAT function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class CONCATFormula extends NormalFormula {
    @Override
    public String getName() {
        return "CONCAT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
