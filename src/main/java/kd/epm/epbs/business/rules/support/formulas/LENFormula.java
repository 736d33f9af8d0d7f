/*
 * Registers the LEN function, which inherits result keying by UUID from NormalFormula and its
 * conversion from the base formula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * 求长度的公式
 */
@RuleFunction(LENFormula.NAME)
public class LENFormula extends NormalFormula {

    public static final String NAME = "LEN";

    @Override
    public String getName() {
        return NAME;
    }

}
