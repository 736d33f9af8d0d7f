/*
 * Implements SUMIF over a range given as an AreaExpr. Each non-empty cell is tested against the
 * second parameter, and on a match its own value, or the value at the same offset in an optional
 * third range, is added to a BigDecimal total. A criterion is either an equality test on the
 * cell's text, with end wildcards turning it into a substring test, or a comparison such as >3
 * that is appended to the cell's text and evaluated by the FEL engine. Unsupported parameter
 * counts or types throw EvalException.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.formula.calculate.FelCalculateEngine;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.util.ExcelUtils;

public class SumIfCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pList = f.getParamList();
        if (pList.size() != 2 && pList.size() != 3) {
            throw new EvalException("not support sumif function format:" + f);
        }
        BigDecimal sum = new BigDecimal("0");

        if (pList.get(0).getParam() instanceof AreaExpr) {
            AreaExpr range = (AreaExpr)pList.get(0).getParam();

            //start at top-left and end at bottom-right look up every row and col
            Object v = null;
            String cellName = "";

            //==============logic expression ===============
            boolean isequal = pList.get(1).getParam() instanceof Number;
            String criterion = pList.get(1).toString();
            if(isequal==false && isEqualsType(criterion)){
                isequal=true;
                if(!criterion.isEmpty() && criterion.charAt(0)=='='){
                    criterion=criterion.substring(1);
                }
            }

            boolean replace = pList.size() == 3;
            int diffRow = 0;
            int diffCol = 0;
            if (replace) {
                if (pList.get(2).getParam() instanceof AreaExpr) {
                    AreaExpr sumRange = (AreaExpr)pList.get(2).getParam();
                    // Only the start offset of the third range is used; its size is ignored. A
                    // range starting two columns right of the first gives diffCol = 2.
                    diffRow = sumRange.getStart_row() - range.getStart_row();
                    diffCol = sumRange.getStart_col() - range.getStart_col();
                } else {
                    throw new EvalException("not support sumif function format:" + f);
                }
            }
            boolean likeSearch = false;
            // Stars are stripped only at the ends, so *abc* becomes a contains-abc test. In
            // comparison mode the stripped text is still appended to the cell.
            if(criterion.contains("*")){
                likeSearch=true;
                criterion = StringUtils.strip(criterion,"*");
            }
            for (int r = range.getStart_row(); r <= range.getEnd_row(); r++) {
                for (int c = range.getStart_col(); c <= range.getEnd_col(); c++) {

                    cellName = ExcelUtils.xy2Pos(c, r);
                    v = getRefValue(cellName, new ParamItem(cellName));
                    // An empty cell never matches.
                    if (v == null) {
                        continue;
                    }
                    Object va;
                    if(isequal){
                        if(likeSearch){
                            va = v.toString().contains(criterion);
                        } else {
                            // Matching is on text, so the cell's string form must equal the
                            // criterion exactly.
                            va = v.toString().equals(criterion);
                        }
                    } else {
                        // For a cell holding 5 and the criterion >3, this evaluates 5>3.
                        String expression = v.toString() + criterion;
                        va = getFelEngine().calculate(expression);
                    }
                    // If the engine returns an exception, the cell text is compared with the
                    // second parameter's text instead.
                    if(va instanceof Exception){
                        va = v.toString().equals(pList.get(1).toString());
                    }
                    // Only a result whose text is true, in any case, counts as a match.
                    if (Boolean.parseBoolean(va.toString())) {
                        if( replace) {
                            cellName = ExcelUtils.xy2Pos(c + diffCol, r + diffRow);
                            v = getRefValue(cellName, new ParamItem(cellName));
                        }
                        // Non-numeric values, including those at the offset cell, are skipped.
                        if (v instanceof Number)
                            sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(v)));
                    }
                }
            }

        } else {
            throw new EvalException("not support sumif function format:" + f);
        }
        f.setValue(sum);
    }

    /**
     * Returns false when the criterion starts with <, > or !, which means a comparison. Any other
     * start, or empty text, means equality.
     */
    private boolean isEqualsType(String expr){
        if(expr.length()>0){
            char first = expr.charAt(0);
            return first!='<' && first!='>' && first!='!';
        } else {
            return true;
        }
    }
}
