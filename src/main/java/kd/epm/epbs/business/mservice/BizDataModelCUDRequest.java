/*
 * Carries one create, update or delete call against a business model: target ids, filters, the
 * data rows to write, and options such as incremental versus full update, currency handling,
 * dirty-status monitoring and measures to delete. The constructors record the current user and,
 * when both ids are positive, resolve the business model and its data-model id from the model
 * cache. Rows are added through add, which builds them with the business model's layout when one
 * is resolved and unifiedRowMeta is on, or from the map alone otherwise; set swaps one value by
 * rebuilding its row. getCube and getRowMeta throw CUD_1001 when their source is missing.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * 业务模型数据更新请求
 */
public class BizDataModelCUDRequest implements Serializable {


    private static final long serialVersionUID = 4085714416344814998L;

    /**
     * 体系id
     */
    protected Long modelId;

    /**
     * 业务模型ID
     */
    protected Long bizModelId;

    /**
     * 业务数据模型ID
     */
    protected Long dataModelId;

    /**
     * where条件
     */
    protected List<QFilter> filters;
    /**
     * 数据记录
     */
    protected List<Row> rows;

    /**
     * 自定义参数
     */
    protected Map<String, Object> customParam;

    /**
     * 数据追踪参数
     */
    protected TraceInfoParam traceInfo;

    /**
     * 是否需要监控数据的脏状态，默认监控
     */
    protected boolean monitorDataStatus = true;

    /**
     * 输入数据是否处理币种，默认true
     */
    protected boolean handleCurrency = true;

    /**
     * 操作人
     */
    protected String userId;
    /**
     * 业务模型
     */
    protected BizModelBean bizModel = null;

    /**
     * 是否为规则调用
     */
    protected boolean isRule = false;

    /**
     * Only stored and returned by its accessors in this class.
     */
    protected String pkName;

    /**
     * 是否为增量更新，默认false，默认全量更新
     */
    protected boolean increment = false;

    /**
     * Chooses how add(Map) builds rows: when true and a business model is resolved, each row is
     * created against that model, otherwise from the map alone.
     */
    protected boolean unifiedRowMeta = true;

    /**
     * 指定删除的度量
     */
    protected Set<String> delMeasures = null;

    /**
     * 是否禁止动态数据
     */
    protected boolean disallowDynamicData = false;

    /**
     * Leaves the ids and bizModel null; setting the ids later does not resolve bizModel, so
     * getCube keeps throwing on this path.
     */
    public BizDataModelCUDRequest() {
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
    }

    /**
     * Resolves bizModel only when both ids are positive; a zero id or an id missing from the cache
     * leaves bizModel and dataModelId null, which makes getCube throw and add fall back to
     * map-only rows.
     */
    public BizDataModelCUDRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
        if (modelId > 0 && bizModelId > 0) {
            this.bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            if (null != bizModel) {
                this.dataModelId = bizModel.getDataModelId();
            }
        }
    }

    /**
     * Same resolution as the two-id constructor, also keeping the caller's filter list as given.
     */
    public BizDataModelCUDRequest(Long modelId, Long bizModelId,List<QFilter> filters) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.filters = filters;
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
        if (modelId > 0 && bizModelId > 0) {
            this.bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            if (null != bizModel) {
                this.dataModelId = bizModel.getDataModelId();
            }
        }
    }


    /**
     * Each call appends one row; rows added under different settings can carry different metadata,
     * while getRowMeta() reports only the first row's.
     */
    public void add(Map<String, Object> row){
        if(null != bizModel && isUnifiedRowMeta()){
            this.rows.add(DataSetRowUtil.createRow(row, this.bizModel));
        }else{
            this.rows.add(DataSetRowUtil.createRow(row));
        }
    }

    /**
     * Appends a row built from explicit metadata and values, bypassing the business model layout.
     */
    public void add(RowMeta rowMeta, Object[] values) {
        this.rows.add(DataSetRowUtil.createRow(rowMeta, values));
    }

    /**
     * 替换指定行中指定字段的值
     */
    public Row set(int index, String nameOrAlias, Object value) {
        // Rows must be AbstractRow instances for the cast; the field is found by name or alias in
        // that row's own metadata, then the row is rebuilt from the same metadata and the edited
        // values and stored back at index, so the returned row is the new object. For example,
        // set(0, "amount", 5) rebuilds the first row with amount 5.
        AbstractRow row = (AbstractRow) this.rows.get(index);
        RowMeta rowMeta = row.getRowMeta();
        int fieldIndex = rowMeta.getFieldIndex(nameOrAlias);
        Object[] values = row.values();
        values[fieldIndex] = value;

        this.rows.set(index, DataSetRowUtil.createRow(rowMeta,values));

        return this.rows.get(index);
    }

    /**
     * Reads the cube from the resolved business model and throws CUD_1001 when none was resolved.
     */
    public String getCube(){
        if(null == bizModel){
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty BizModel Error.");
        }
        return this.bizModel.getCube();
    }

    /**
     * Returns the first row's metadata as the layout for the whole request and throws CUD_1001
     * when there are no rows.
     */
    public RowMeta getRowMeta() {
        if (CollectionUtils.isEmpty(rows)) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty Rows Error.");
        }
        AbstractRow row = (AbstractRow) this.rows.get(0);
        return row.getRowMeta();
    }

    /**
     * Throws CUD_1001 on null; any Row that is not an AbstractRow fails the cast with
     * ClassCastException.
     */
    public RowMeta getRowMeta(Row row) {
        if (null == row) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty Row Error.");
        }
        AbstractRow arrayRow = (AbstractRow)row;
        return arrayRow.getRowMeta();
    }


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public BizModelBean getBizModel(){
        return bizModel;
    }

    /**
     * Changing the id does not re-resolve bizModel or dataModelId, which keep the values found at
     * construction.
     */
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Replaces the list that add and set write into; the caller's list object is used directly.
     */
    public void setRows(List<Row> rows) {
        this.rows = rows;
    }


    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfoParam traceInfo) {
        this.traceInfo = traceInfo;
    }

    public boolean isMonitorDataStatus() {
        return this.monitorDataStatus;
    }

    public void setMonitorDataStatus(boolean monitorDataStatus) {
        this.monitorDataStatus = monitorDataStatus;
    }

    public boolean isHandleCurrency() {
        return handleCurrency;
    }

    public void setHandleCurrency(boolean handleCurrency) {
        this.handleCurrency = handleCurrency;
    }

    public boolean isRule() {
        return isRule;
    }
    public void setRule(boolean rule) {
        isRule = rule;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isUnifiedRowMeta() {
        return unifiedRowMeta;
    }

    public void setUnifiedRowMeta(boolean unifiedRowMeta) {
        this.unifiedRowMeta = unifiedRowMeta;
    }

    public Set<String> getDelMeasures() {
        return delMeasures;
    }

    public void setDelMeasures(Set<String> delMeasures) {
        this.delMeasures = delMeasures;
    }

    public boolean isDisallowDynamicData() {
        return disallowDynamicData;
    }

    public void setDisallowDynamicData(boolean disallowDynamicData) {
        this.disallowDynamicData = disallowDynamicData;
    }
}
