/*
 * Declares the GETRATE function under the shared NAME constant, without the Excel-support
 * override.
 */
package kd.epm.epbs.business.formula.model.excelformula;

/**
 * 获取汇率
 */
public class GETRATEFormula extends NormalFormula {
    public static final String NAME = "GETRATE";


    @Override
    public String getName() {
        return NAME;
    }

}
