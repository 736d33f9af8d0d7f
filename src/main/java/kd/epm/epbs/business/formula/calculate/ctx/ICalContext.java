/*
 * Contract for the calculation context that calculators read their inputs from: ids, organisation,
 * common dimensions, a generic property store and the calculate service. Provider, handler and
 * predicate accessors have default bodies, getters returning null and setters doing nothing, so an
 * implementation only overrides the ones it supports, as AbstractCalContext does.
 */
package kd.epm.epbs.business.formula.calculate.ctx;

import java.util.List;
import java.util.function.Predicate;

import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.IExternalDataProvider;
import kd.epm.epbs.business.formula.calculate.IFormulaHandle;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.ICollectResultHandle;
import kd.epm.epbs.business.formula.model.ICollectStableResultHandle;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.INestDataProvider;

/**
 * 计算上下文，所有计算所需参数都应该从计算上下文获得，计算类本身不应该包含任何状体，而这些数据应该全部保存到上下文中
 */
public interface ICalContext {

    /**
     * Property key for the organisation as text; CalContext stores and reads it through getOrg and
     * setOrg.
     */
    String PREX_ORG = "org";

    /**
     * Property key for the organisation as a Long, read by CalContext.getOrgId.
     */
    String ORG_ID = "orgId";

    String IS_BATCHCALC_COLLECT = "IS_BATCHCALC_COLLECT";

    String IS_CALC_COLLECT = "is_calc_collect";

    String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single";

    String getOrg();

    Long getModelId();

    List<CalCommonDim> getCalCommonDims();

    Long getOrgId();

    Long getSchemeId();

    Long getBusinessId();

    <T> T getProperty(String key);

    <T> void setProperty(String key, T val);

    CalculateService getCalculateService();

    default INestDataProvider getNestDataProvider() {
        return null;
    }

    /**
     * The default does not store the provider, so getNestDataProvider still returns null unless an
     * implementation overrides both.
     */
    default void setNestDataProvider(INestDataProvider ndp){

    }

    default IExternalDataProvider getExternalDataProvider() {
        return null;
    }

    default void setExternalDataProvider(IExternalDataProvider ndp){

    }

    default void setFormulaHandle(IFormulaHandle handle) {

    }

    default IFormulaHandle getFormulaHandle() {
        return null;
    }

    default void setDefaultParamHandle(IFormulaHandle handle) {

    }

    default IFormulaHandle getDefaultParamHandle() {
        return null;
    }

    default ICollectResultHandle getCollectResultHandle() {
        return null;
    }

    default void setCollectStableResultHandle(ICollectStableResultHandle handle) {

    }

    default ICollectStableResultHandle getCollectStableResultHandle() {
        return null;
    }

    default void setCheckFormulaHandle(Predicate<IFormula> predicate) {

    }

    default Predicate getCheckFormulaHandle() {
        return null;
    }


}
