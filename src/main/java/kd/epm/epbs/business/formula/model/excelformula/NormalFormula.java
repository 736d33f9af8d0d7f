/*
 * Base for functions whose results are filled back from a map keyed by the formula's UUID.
 */
package kd.epm.epbs.business.formula.model.excelformula;

import java.util.Map;

import kd.epm.epbs.business.formula.model.Formula;

/**
 * 方便实现预置或自定义函数的中间抽象类
 * 这一层用于按 key 回填计算结果
 */
public abstract class NormalFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> result) {
        // If the map has no entry for this key, the stored value becomes null.
        setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return getUUID();
    }

}
