/*
 * Declares SUMIF and normalises its first and third arguments into ranges.
 */
package kd.epm.epbs.business.formula.model.excelformula;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;

public class SumIfFormula extends NormalFormula {
    @Override
    public String getName() {
        return "SUMIF";
    }

    @Override
    public boolean hasHandleParamItemBySelf(ParamItem p, int pIndex) {
        // Positions 0 and 2 are claimed here. A single-cell reference is replaced by a one-cell
        // area with the same row and column, so a reference at row 3, col 2 becomes the area from
        // (3,2) to (3,2). Other kinds are left unchanged but are still reported as handled.
        if (pIndex == 0 || pIndex == 2) {
            if (p.getParam() instanceof ReferenceExpr) {
                ReferenceExpr r = (ReferenceExpr) p.getParam();
                AreaExpr a = new AreaExpr(r.getRow(), r.getCol(), r.getRow(), r.getCol());
                p.fixParam(a);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
