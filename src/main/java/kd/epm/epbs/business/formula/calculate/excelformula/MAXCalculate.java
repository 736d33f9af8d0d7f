/*
 * Computes the MAX formula function over any mix of plain numbers, cell ranges and
 * sub-expressions. calculateFormula walks the parameter list, and for each item the overridden
 * calcExpr reduces it to a single BigDecimal or null. getMaximum then folds these results into a
 * running maximum. A range is expanded cell by cell through getRefValue, and non-numeric cells are
 * skipped. Any failure while evaluating a parameter is stored on the formula rather than thrown.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.FelCalculateEngine;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.util.AreaReference;
import kd.epm.epbs.common.formula.util.CellReference;
import kd.epm.epbs.common.util.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description:  最大值函数
 *
 */

public class MAXCalculate extends ExcelFormulaCalculate {

    @Override
    @SuppressWarnings(value = "unchecked")
    protected void calculateFormula(IFormula formula) {

        if (CollectionUtils.isEmpty(formula.getParamList())) {
           formula.setException(new KDBizException(ResManager.loadKDString("参数不能为空。", "MAXCalculate_1", "epm-epbs-business")));
            return;
        }
        // Starts as null so the first non-null result becomes the maximum; if no parameter yields
        // a number, the formula value stays null.
        BigDecimal maximum = null;
        try {
            for (ParamItem paramItem : formula.getParamList()) {
                // calcExpr always returns a BigDecimal or null, so this cast holds; e.g.
                // parameters 3 and a range holding 5 and "x" give max(3, 5) = 5.
                BigDecimal calculateResult = (BigDecimal)calcExpr(paramItem);
                maximum = getMaximum(maximum, calculateResult);
            }
        } catch (Exception e) {
            formula.setException(e);
            return;
        }
        formula.setValue(maximum);
    }

    @Override
    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem) exprParam).getParam();
        // A range is reduced to its own maximum here, so it counts as a single candidate in the
        // outer loop.
        if (param instanceof AreaReference) {
            BigDecimal maximum = null;
            AreaReference rf = (AreaReference) param;
            CellReference[] area = rf.getCells();
            Object v = null;
            String cellName = "";
            // Rows and columns run inclusively from the first corner cell to the second, and each
            // coordinate pair is turned back into a cell name for lookup.
            for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
                for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                    cellName = ExcelUtils.xy2Pos(c, r);
                    v = getRefValue(cellName, new ParamItem(cellName));
                    // Each numeric cell is passed through FelCalculateEngine.formatNumberString
                    // before it becomes a BigDecimal, so every numeric type is compared on the
                    // same scale.
                    if (v instanceof Number) {// 非数字的值不参与计算
                        BigDecimal cur = new BigDecimal(FelCalculateEngine.formatNumberString(v));
                        maximum = getMaximum(maximum,cur);
                    }
                }
            }
            return maximum;
        }else  if (param instanceof Number){
            return  new BigDecimal(param.toString());
        }
        // Anything that is neither a range nor a number is evaluated by the parent class; a
        // non-numeric result becomes null and is ignored by getMaximum.
        Object result =  super.calcExpr(exprParam);
        if (result instanceof Number){
            return  new BigDecimal(result.toString());
        }
        return null;
    }

    /**
     * Null candidates never replace an existing maximum, but a null maximum is replaced by any
     * candidate, including another null.
     */
    private static BigDecimal getMaximum(BigDecimal maximum, BigDecimal cur) {
        if(maximum == null){
            maximum = cur;
        }else if(cur != null && cur.compareTo(maximum)>0){
            maximum = cur;
        }
        return maximum;
    }
}
