/*
 * Declares the IFERROR function and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

public class IFERRORFormula extends NormalFormula {
    @Override
    public String getName() {
        return "IFERROR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        // Only the first argument may be an expression; every other position falls back to the
        // base rule.
        if (index == 0) {
            return true;
        }
        return super.iSParamCanAccExp(index);
    }
}
