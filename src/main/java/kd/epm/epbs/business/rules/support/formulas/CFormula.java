/*
 * Holds the C argument group, which DgetFormula splices into its own parameters instead of
 * rendering it as a call.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * 为DGET函数做解析准备的C函数,DGET函数特殊处理
 */
@RuleFunction(CFormula.NAME)
public class CFormula extends RuleFormula {

    public static final String NAME = "C";

    @Override
    public String getName() {
        return NAME;
    }

}
