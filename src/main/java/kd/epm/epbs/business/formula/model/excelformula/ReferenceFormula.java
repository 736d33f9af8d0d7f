/*
 * Formula node for a single cell reference that checks whether that cell is calculated and can be
 * copied into a name-only display form.
 */
package kd.epm.epbs.business.formula.model.excelformula;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;

/**
 * 单元格引用
 */
public class ReferenceFormula extends NormalFormula implements IReference {
    private String refName;
    /**
     * When true, toString prints only refName instead of the NAME(args) form.
     */
    private boolean onlyShowRefName = false;

    @Override
    public String getName() {
        return "CELLREF";
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        return hasCalcRefCell(ctx, refName);
    }

    /**
     * 克隆公式部分，只做浅拷贝
     *
     * @param onlyShowRefName
     * @return
     */
    public ReferenceFormula clone(Boolean onlyShowRefName) {
        // The copy keeps only refName and the given flag, while parameters, value, key and all
        // other state start fresh; passing null fails when the Boolean is unboxed.
        ReferenceFormula copy = new ReferenceFormula();
        copy.refName = this.refName;
        copy.onlyShowRefName = onlyShowRefName;
        return copy;
    }

    @Override
    public String toString() {
        if (onlyShowRefName) {
            return refName;
        } else {
            return super.toString();
        }
    }
}
