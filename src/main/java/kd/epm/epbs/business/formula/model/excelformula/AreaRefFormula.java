/*
 * Formula node for a rectangular cell range that reports whether every cell in the range has been
 * calculated.
 */
package kd.epm.epbs.business.formula.model.excelformula;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.common.formula.util.AreaReference;
import kd.epm.epbs.common.formula.util.CellReference;
import kd.epm.epbs.common.util.ExcelUtils;

/**
 * 单元格区域引用
 */
public class AreaRefFormula extends NormalFormula implements IReference {
    private AreaReference ref;

    public void setAreaRef(AreaReference ref) {
        this.ref = ref;
    }

    public AreaReference getAreaRef() {
        return this.ref;
    }

    @Override
    public String getName() {
        return "AreaRef";
    }

    @Override
    public String toString() {
        // Renders the range itself rather than NAME(args); a range must be set first.
        return ref.toString();
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        // Walks rows then columns from the first corner to the second, inclusive, stopping at the
        // first uncalculated cell; corners at row 1, col 0 and row 2, col 1 check four cells. If
        // the first corner lies below or right of the second, the loops run zero times and the
        // range counts as calculated.
        CellReference[] area = ref.getCells();
        for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
            for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                if (!hasCalcRefCell(ctx, ExcelUtils.xy2Pos(c, r))) {
                    return false;
                }
            }
        }
        return true;
    }
}
