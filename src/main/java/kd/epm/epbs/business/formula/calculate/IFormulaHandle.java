/*
 * Callback with a single method that receives one formula at a time, so it can be written as a
 * lambda.
 */
package kd.epm.epbs.business.formula.calculate;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

@FunctionalInterface
public interface IFormulaHandle {

	void handle(IFormula formula);
}
