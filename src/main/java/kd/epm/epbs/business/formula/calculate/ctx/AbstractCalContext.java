/*
 * Shared state holder for a calculation run: it keeps the model, business and scheme ids and the
 * common dimension list, a string-keyed property map, and pluggable providers, handlers and a
 * formula filter predicate, each set and read through plain accessors. Calculators read what they
 * need from here. The calculate service is only reachable through the property map under the key
 * calculateService, so that entry has to be set before getCalculateService is used. Subclasses add
 * the organisation accessors that ICalContext requires.
 */
package kd.epm.epbs.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.IExternalDataProvider;
import kd.epm.epbs.business.formula.calculate.IFormulaHandle;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.ICollectResultHandle;
import kd.epm.epbs.business.formula.model.ICollectStableResultHandle;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.INestDataProvider;
import kd.epm.epbs.common.util.ToStringHelper;

@SuppressWarnings("unchecked")
public abstract class AbstractCalContext implements ICalContext, Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long businessId;
    private Long schemeId;
    private List<CalCommonDim> calCommonDims;
    /**
     * Created empty in the constructor and never replaced, so every holder of getProperties sees
     * later puts.
     */
    private final Map<String, Object> properties;
    private INestDataProvider provider;
    private IExternalDataProvider externalProvider;
    private IFormulaHandle fhandle;
    private IFormulaHandle defaultParamHandle;
    private ICollectResultHandle collectResultHandle;
    private ICollectStableResultHandle collectStableResultHandle;
    /**
     * Filter exposed through setCheckFormulaHandle and getCheckFormulaHandle; null until set.
     */
    private Predicate<IFormula> predicate;
    private IFormulaHandle vFormulaPeriodHandle;

    /**
     * The properties map is the only field given a fresh value here; providers, handlers and the
     * predicate start as null.
     */
    public AbstractCalContext(Long modelId, Long businessId, Long schemeId, List<CalCommonDim> calCommonDims) {
        this.modelId = modelId;
        this.businessId = businessId;
        this.schemeId = schemeId;
        this.calCommonDims = calCommonDims;
        this.properties = new HashMap<>();
    }

    /**
     * Unchecked cast: the caller's target type decides T, so a value stored under a key with a
     * different type fails with ClassCastException where the result is assigned, and a missing key
     * yields null.
     */
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    public <T> void setProperty(String key, T val) {
        properties.put(key, val);
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    @Override
    public void setNestDataProvider(INestDataProvider ndp) {
        this.provider = ndp;
    }

    @Override
    public INestDataProvider getNestDataProvider() {
        return this.provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return this.externalProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider ndp) {
        this.externalProvider = ndp;
    }

    public CalculateService getCalculateService() {
        // Returns null unless setProperty was called with the key calculateService; a value of
        // another type there fails the cast at the caller.
        return this.getProperty("calculateService");
    }

    public void setFormulaHandle(IFormulaHandle handle) {
        this.fhandle = handle;
    }

    public IFormulaHandle getFormulaHandle() {
        return this.fhandle;
    }

    public void setDefaultParamHandle(IFormulaHandle handle) {
        defaultParamHandle = handle;
    }

    public IFormulaHandle getDefaultParamHandle() {
        return defaultParamHandle;
    }

    public void setCollectResultHandle(ICollectResultHandle handle) {
        this.collectResultHandle = handle;
    }

    public ICollectResultHandle getCollectResultHandle() {
        return this.collectResultHandle;
    }

    public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
        this.collectStableResultHandle = handle;
    }

    public ICollectStableResultHandle getCollectStableResultHandle() {
        return this.collectStableResultHandle;
    }

    /**
     * Returns the live backing map, not a copy, so changes made through it are changes to this
     * context's properties.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setCheckFormulaHandle(Predicate<IFormula> predicate) {
        this.predicate = predicate;
    }

    @Override
    public Predicate<IFormula> getCheckFormulaHandle() {
        return this.predicate;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public List<CalCommonDim> getCalCommonDims() {
        return calCommonDims;
    }

    public void setCalCommonDims(List<CalCommonDim> calCommonDims) {
        this.calCommonDims = calCommonDims;
    }
}
