/*
 * Handles formulas of type T: initEvn takes the context and the formula list, and calculate runs
 * them.
 */
package kd.epm.epbs.business.formula.calculate;

import java.util.List;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;

public interface ICalculateHandle<T> {

	void initEvn(ICalContext context, final List<T> formulas);

	void calculate();
}
