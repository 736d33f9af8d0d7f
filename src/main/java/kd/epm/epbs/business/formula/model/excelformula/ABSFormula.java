/*
 * Declares the ABS function by name and marks it as supported in Excel-style formulas.
 */
package kd.epm.epbs.business.formula.model.excelformula;

/**
 * 返回数字的绝对值。
 */
public class ABSFormula extends NormalFormula {

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
