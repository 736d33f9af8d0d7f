/*
 * Carries the pieces one RUNS expression hands to the compute platform. The constructor stores the
 * references it is given, so callers and this object share the same lists, map and array, and the
 * getters return them as they are. Only the multi-model flag can change after construction.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.util.Pair;

/**
 * What a RUNS expression sends to the compute platform: factors, unique fields, the expression
 * with placeholders, the placeholders' C expressions, the two sides and the parsed right side.
 */
public class CalPlatformRequestVO {

    private final List<FactorVO> selectFactors;
    private final List<String> uniqueFields;
    private final String formulaUUID;
    private final Map<String, String> count2Formula;
    private final String[] split;
    /**
     * In the shape DefaultRuleParser.parse returns: p1 is the text and p2 the formulas.
     */
    private final Pair<String, List<IFormula>> formulaPair;
    /**
     * False until setMultiBizModel is called.
     */
    private boolean multiBizModel;

    public CalPlatformRequestVO(List<FactorVO> selectFactors, List<String> uniqueFields, String formulaUUID,
                                Map<String, String> count2Formula, String[] split, Pair<String, List<IFormula>> formulaPair) {
        this.selectFactors = selectFactors;
        this.uniqueFields = uniqueFields;
        this.formulaUUID = formulaUUID;
        this.count2Formula = count2Formula;
        this.split = split;
        this.formulaPair = formulaPair;
    }

    public List<FactorVO> getSelectFactors() {
        return selectFactors;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public String getFormulaUUID() {
        return formulaUUID;
    }

    public Map<String, String> getCount2Formula() {
        return count2Formula;
    }

    public String[] getSplit() {
        return split;
    }

    public Pair<String, List<IFormula>> getFormulaPair() {
        return formulaPair;
    }

    public boolean isMultiBizModel() {
        return multiBizModel;
    }

    public void setMultiBizModel(boolean multiBizModel) {
        this.multiBizModel = multiBizModel;
    }
}
