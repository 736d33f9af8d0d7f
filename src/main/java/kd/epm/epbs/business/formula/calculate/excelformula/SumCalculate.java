/*
 * Implements SUM by walking each parameter and adding numeric contributions into a BigDecimal that
 * starts at zero, so an empty list gives 0. Ranges are expanded cell by cell through getRefValue,
 * plain numbers are added directly, and binary expressions are evaluated by a FEL engine whose
 * variables resolve through the same reference lookup. Any other parameter type throws
 * EvalException, abandoning the whole sum.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.formula.calculate.FelCalculateEngine;
import kd.epm.epbs.business.formula.model.value.Value;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.util.AreaReference;
import kd.epm.epbs.common.formula.util.CellReference;
import kd.epm.epbs.common.util.ExcelUtils;

public class SumCalculate extends ExcelFormulaCalculate{
    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pList = f.getParamList();
        BigDecimal sum = new BigDecimal("0");
        for (ParamItem item : pList) {
            // Null parameters add nothing.
            if (item.getParam() == null)
                continue;
            if (item.getParam() instanceof AreaReference) {
                AreaReference ref = (AreaReference) item.getParam();
                CellReference[] area = ref.getCells();

                //start at top-left and end at bottom-right look up every row and col
                Object v = null;
                String cellName = "";
                // Both bounds are inclusive, so a two-by-two area visits four cells, row by row.
                for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
                    for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                        cellName = ExcelUtils.xy2Pos(c, r);
                        v = getRefValue(cellName, new ParamItem(cellName));
                        // Text, empty and other non-numeric cells are skipped rather than failing
                        // the sum.
                        if (v instanceof Number)
                            sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(v)));
                    }
                }
            } else if (item.getParam() instanceof Number ) {
                // Numbers are normalized through formatNumberString before conversion to
                // BigDecimal.
                sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(item.getParam())));
            } else if (item.getParam() instanceof BinaryOperationExpr){
                Object va = FelCalculateEngine.engine(name -> {
                    return new Value(getRefValue(name,new ParamItem(name)));
                }).calculate(item.getParam().toString());
                // Unlike cells inside a range, a non-numeric expression result is an error.
                if(va instanceof Number ){
                    sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(va.toString())));
                } else {
                    throw new EvalException("not support sum function format:"+f);
                }
            } else {
                throw new EvalException("not support sum function format:"+f);
            }
        }
        f.setValue(sum);
    }
}
