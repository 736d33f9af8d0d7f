package kd.epm.epbs.business.formula.model.excelformula;

/**
 * 数字值，同 Excel 的 Numbervalue 函数
 */
public class NUMBERVALUEFormula extends NormalFormula {
    /**
     * This formula does not override isExcelSupport, unlike most of its sibling formulas.
     */
    @Override
    public String getName() {
        return "NUMBERVALUE";
    }
}
