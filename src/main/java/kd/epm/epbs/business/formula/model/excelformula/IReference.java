/*
 * Contract for reference formulas that can tell whether the cells they read have been calculated
 * yet.
 */
package kd.epm.epbs.business.formula.model.excelformula;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;

/**
 * 本类为特殊引用函数的实现类都要继承的接口，普通公式禁止继承
 */
@FunctionalInterface
public interface IReference {

    /**
     * 是否已计算出全部引用单元格
     */
    boolean hasCalcAllRefCell(ICalContext ctx);

    default boolean hasCalcRefCell(ICalContext ctx, String cellName) {
        // A cell counts as pending only when its stored original is a CalcQueue not yet
        // calculated; any other value, including null, counts as ready.
        Object v = ctx.getNestDataProvider().getOriginal(cellName);
        if (v instanceof CalcQueue && !CalcQueue.class.cast(v).isHasCalc()) {
            return false;
        }
        return true;
    }

}
