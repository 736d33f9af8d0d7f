/*
 * Declares the MID function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class MIDFormula extends NormalFormula {
    @Override
    public String getName() {
        return "MID";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
