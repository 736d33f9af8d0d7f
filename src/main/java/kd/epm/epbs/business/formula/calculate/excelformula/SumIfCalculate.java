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
        // Takes a range and a criterion, plus an optional third range whose cells are summed
        // instead.
        if (pList.size() != 2 && pList.size() != 3) {
            throw new EvalException("not support sumif function format:" + f);
        }
        BigDecimal sum = new BigDecimal("0");

        if (pList.get(0).getParam() instanceof AreaExpr) {
            AreaExpr ref0 = (AreaExpr)pList.get(0).getParam();

            //start at top-left and end at bottom-right look up every row and col
            Object v = null;
            String cellName = "";

            //==============logic expression ===============
            boolean isequal = pList.get(1).getParam() instanceof Number;
            // A Number criterion, or text not starting with <, > or !, is an equality test. A
            // leading = is dropped, so "=5" matches cell text "5".
            String leftValue = pList.get(1).toString();
            if(isequal==false && isEqualsType(leftValue)){
                isequal=true;
                if(!leftValue.isEmpty() && leftValue.charAt(0)=='='){
                    leftValue=leftValue.substring(1);
                }
            }

            boolean replace = pList.size() == 3;
            int diffrol = 0;
            int diffcol = 0;
            if (replace) {
                if (pList.get(2).getParam() instanceof AreaExpr) {
                    AreaExpr ref2 = (AreaExpr)pList.get(2).getParam();
                    // Only the start offset of the third range is used; its size is ignored. A
                    // range starting two columns right of the first gives diffcol = 2.
                    diffrol = ref2.getStart_row() - ref0.getStart_row();
                    diffcol = ref2.getStart_col() - ref0.getStart_col();
                } else {
                    throw new EvalException("not support sumif function format:" + f);
                }
            }
            boolean likeSearch = false;
            // In equality mode, any * turns the test into a substring match after stripping outer
            // stars, so "*abc*" matches "xabcx".
            if(leftValue.contains("*")){
                likeSearch=true;
                leftValue = StringUtils.strip(leftValue,"*");
            }
            for (int r = ref0.getStart_row(); r <= ref0.getEnd_row(); r++) {
                for (int c = ref0.getStart_col(); c <= ref0.getEnd_col(); c++) {

                    cellName = ExcelUtils.xy2Pos(c, r);
                    v = getRefValue(cellName, new ParamItem(cellName));
                    // An empty cell never matches.
                    if (v == null) {
                        continue;
                    }
                    Object va;
                    if(isequal){
                        if(likeSearch){
                            va = v.toString().contains(leftValue);
                        } else {
                            va = v.toString().equals(leftValue);
                        }
                    } else {
                        // Otherwise the criterion is appended to the cell text and evaluated: cell
                        // 7 with ">5" evaluates "7>5".
                        String formulula = v.toString() + leftValue;
                        va = getFelEngine().calculate(formulula);
                    }
                    // If the engine returns an Exception, the test falls back to comparing the
                    // cell text with the raw criterion text.
                    if(va instanceof Exception){
                        va = v.toString().equals(pList.get(1).toString());
                    }
                    // Any result whose text is not "true", ignoring case, counts as no match.
                    if (Boolean.parseBoolean(va.toString())) {
                        if( replace) {
                            cellName = ExcelUtils.xy2Pos(c + diffcol, r + diffrol);
                            v = getRefValue(cellName, new ParamItem(cellName));
                        }
                        // Only numeric cells are added; matched text cells contribute nothing.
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

    private boolean isEqualsType(String expr){
        // An empty criterion counts as an equality test, so it matches cells whose text is empty.
        if(expr.length()>0){
            char first = expr.charAt(0);
            return first!='<' && first!='>' && first!='!';
        } else {
            return true;
        }
    }
}
