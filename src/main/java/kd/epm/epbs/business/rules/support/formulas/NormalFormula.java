/*
 * Base for functions whose results are stored under the formula's UUID. fillBack looks that UUID
 * up in the result map and sets whatever get returns, null for a missing key.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;

import kd.epm.epbs.business.formula.model.Formula;

/**
 * 正常公式
 */
public abstract class NormalFormula extends Formula {


    /**
     * 填充值
     *
     * @param result
     */
    @Override
    public void fillBack(Map<String, Object> result) {
        this.setValue(result.get(this.getKey()));
    }


    @Override
    public String getKey() {
        return getUUID();
    }
}
