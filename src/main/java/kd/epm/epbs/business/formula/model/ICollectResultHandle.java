/*
 * Callback invoked with a fetched result, the key it was fetched under, the formula and the
 * calculation context.
 */
package kd.epm.epbs.business.formula.model;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.key.IPackKey;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface ICollectResultHandle {

    /**
     *
     * @param result 结果
     * @param packKey 取数时包装的key
     * @param formula 公式
     */
    void handle(Object result, IPackKey packKey, IFormula formula, ICalContext ctx);


    /**
     * No-op by default, so implementers only need to supply the four-argument form.
     */
    default void handle(IFormula formula, ICalContext ctx) {

    }

}
