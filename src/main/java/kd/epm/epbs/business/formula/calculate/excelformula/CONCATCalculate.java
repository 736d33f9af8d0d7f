/*
 * Joins text parameters, 1 to 253 of them, and expands an area reference into the concatenation of
 * its cells' values.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.util.AreaReference;
import kd.epm.epbs.common.formula.util.CellReference;
import kd.epm.epbs.common.util.ExcelUtils;

public class CONCATCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula f) {
        StringBuilder sb = new StringBuilder();
        // Appends every value of paramMap in that map's iteration order, with no separator.
        paramMap.forEach((k, v) -> sb.append(v));
        f.setValue(sb.toString());
    }

    @Override
    protected int getMaxParamSize() {
        return 253;
    }

    @Override
    protected int getMinParamSize() {
        return 1;
    }

    @Override
    protected Object calcAreaRef(AreaReference param) {
        StringBuilder sb = new StringBuilder();
        // 0 左上 1 右下
        CellReference[] area = param.getCells();
        // 行起
        int rowStart = area[0].getRow();
        // 行终止
        int rowEnd = area[1].getRow();
        // 列起
        short colStart = area[0].getCol();
        // 列终止
        short colEnd = area[1].getCol();
        // Walks the rectangle row by row, so for a two-by-two area the order is top-left,
        // top-right, bottom-left, bottom-right.
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                String cell = ExcelUtils.xy2Pos(c, r);
                Object refValue = getRefValue(cell, new ParamItem(cell));
                // Integer zero and empty strings are skipped, so cells holding 0 or nothing add no
                // text.
                if (refValue instanceof Integer && (Integer) refValue == 0) {
                    continue;
                }
                if (refValue instanceof String && "".equals(refValue)) {
                    continue;
                }
                sb.append(refValue);
            }
        }
        return sb.toString();
    }
}
