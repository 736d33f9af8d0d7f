/*
 * Declares the OR function under a public NAME constant and marks it as supported in Excel-style
 * formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class ORFormula extends NormalFormula {
    public static final String NAME = "OR";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
