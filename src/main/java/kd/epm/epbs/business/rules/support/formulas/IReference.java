/*
 * Lets a formula that holds references check whether its referenced cells have been calculated,
 * through the context's data provider.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;

@FunctionalInterface
public interface IReference {

    /**
     * 是否已经全部计算
     */
    boolean hasCalcAllRefCell(ICalContext ctx);

    /**
     * 单个计算
     *
     * @param ctx
     * @param cellName
     */

    default boolean hasCalcRefCell(ICalContext ctx, String cellName) {
        Object v = ctx.getNestDataProvider().getOriginal(cellName);
        // Only a raw CalcQueue whose calculation flag is unset counts as pending. A missing key,
        // null or any plain value counts as calculated.
        if (v instanceof CalcQueue && !CalcQueue.class.cast(v).isHasCalc()) {
            return false;
        } else {
            return true;
        }
    }

}
