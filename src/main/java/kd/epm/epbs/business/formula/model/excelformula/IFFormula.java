/*
 * Declares the IF function under a public NAME constant and marks it as supported in Excel-style
 * formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class IFFormula extends NormalFormula {
    public static final String NAME = "IF";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
