/*
 * Callback that receives the whole formula list at once; its default implementation does nothing.
 */
package kd.epm.epbs.business.formula.model;

import java.util.List;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface ICollectStableResultHandle {

    /**
     * 整个公式组一次性取回数，相当于固定维度计算后取回不变维度的数据，再计算原结果
     *
     * @param formulaList 公式列表
     */
    default void handle(List<IFormula> formulaList) {
    }

}
