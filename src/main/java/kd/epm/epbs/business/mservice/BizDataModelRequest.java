/*
 * Describes a query against a business model and derives the column layouts used to read its
 * result. getBizModel resolves the business model bean lazily from the model cache, and the bean
 * is kept out of JSON; all the other state (selects, filters, having, grouping, paging, flags) is
 * set by the caller. buildSelectField adds selects taken from the model's enabled fields. The
 * buildRowMeta and buildSrcRowMeta variants turn selects, model fields or table columns into
 * RowMeta layouts: the target layout, the layout rows arrive in from the cube, or a layout typed
 * by database columns. aliasOf gives every select an output name, falling back to its name, and
 * the layouts and toMapSelectField all use it.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.helper.MDDQueryServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * Query request on a business model: select fields, filters, group, having, order, paging and
 * the session that keeps a result between pages.
 */
public class BizDataModelRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long modelId;
    protected Long bizModelId;
    /**
     * Filled by getBizModel on first use; the JSONField on that getter keeps it out of fastjson
     * output.
     */
    protected BizModelBean bizModel = null;
    protected List<SelectField> selects = new ArrayList<>(8);
    protected List<QFilter> filters = new ArrayList<>(8);
    /**
     * Unlike filters, this starts as null, so readers must check for null before using it.
     */
    protected List<QFilter> having = null;
    protected String group;
    protected String orderBy;
    protected int top = 0;
    /**
     * A new Pager starts at page 1 with 10000 rows per page.
     */
    protected Pager pager = new Pager();
    /**
     * Null until session() creates it or setSession sets it; getSession never creates one.
     */
    protected String session;
    protected Map<String, Object> customParam;
    protected List<String> defaultAllFilters = new ArrayList<>(4);
    protected MDDConfig mddCfg;
    /**
     * Defaults to "Metric"; the row layout builders use the literal "Metric", not this field, so
     * changing it does not rename that column.
     */
    protected String DIM_METRIC = "Metric";
    /**
     * Its setter never stores null: it puts a new empty list in its place.
     */
    protected List<String> DIM_METRIC_NUMBERS = new ArrayList<>(4);
    protected boolean cancel = false;
    /**
     * weakCache, needCount and cleanCacheForFirstPage start true; every other flag here starts
     * false.
     */
    protected boolean weakCache = true;
    protected boolean countOnly = false;
    protected boolean needCount = true;
    protected boolean countExceedLimit = false;
    protected boolean cleanCacheForFirstPage = true;
    protected boolean closeMemFilter = false;
    protected boolean algo = false;
    protected boolean cutDimension = false;
    protected boolean cutMetic = false;
    protected boolean ignoreId = false;
    protected boolean withSourceMeasure = false;
    protected int debugDataLogSize = 0;

    /**
     * Leaves both ids null, so getBizModel returns null until ids are set.
     */
    public BizDataModelRequest() {
    }

    /**
     * The business model is resolved from the model cache when both ids are positive.
     */
    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        // Called for its side effect of filling bizModel; with a null or non-positive id nothing
        // is looked up and bizModel stays null.
        getBizModel();
    }

    /**
     * The session of this request, made on first call; getSession returns it afterwards.
     */
    public String session() {
        // Null and empty both count as no session; a new one is a random UUID with its four
        // hyphens removed, leaving 32 hex characters.
        if (null == session || session.isEmpty()) {
            session = UUID.randomUUID().toString().replace("-", "");
        }
        return session;
    }

    /**
     * Kept out of fastjson output, so a serialized request carries the ids but not the bean.
     */
    @JSONField(serialize = false)
    public AbstractBizModelBean getModelBean() {
        return getBizModel();
    }

    /**
     * Every enabled field of the business model, each under its own number.
     */
    public List<SelectField> getAllSelectField() {
        List<SelectField> all = new ArrayList<>(16);
        AbstractBizModelBean bean = getModelBean();
        // With no model, or a model with no field collection, the result is an empty list, not
        // null.
        if (null != bean && null != bean.getBizModelDimCollection()) {
            for (Object o : bean.getBizModelDimCollection()) {
                IBaseBizModelDim dim = (IBaseBizModelDim) o;
                // getEnable returns a Boolean; because only TRUE passes, null counts as disabled.
                if (Boolean.TRUE.equals(dim.getEnable())) {
                    // Name and alias are both the field number, so aliasOf later yields the
                    // number.
                    all.add(new SelectField(dim.getNumber(), dim.getNumber()));
                }
            }
        }
        return all;
    }

    /**
     * Adds select fields: with a whitelist the listed fields, else every field not listed.
     */
    public List<SelectField> buildSelectField(Set<String> list, boolean isWhitelist) {
        // Each call appends to selects without checking for duplicates, so building twice adds
        // each field twice.
        for (SelectField f : getAllSelectField()) {
            boolean listed = null != list && list.contains(f.getName());
            // A null list contains nothing, so a whitelist adds no field and a blacklist adds
            // every field. Example: list {A} and fields A, B; the whitelist adds A (listed true
            // equals true) and the blacklist adds B (false equals false).
            if (listed == isWhitelist) {
                selects.add(f);
            }
        }
        // Returns the live selects list, not a copy.
        return selects;
    }

    public List<SelectField> buildSelectFieldByWhitelist(Set<String> list) {
        return buildSelectField(list, true);
    }

    public List<SelectField> buildSelectFieldByBlacklist(Set<String> list) {
        return buildSelectField(list, false);
    }

    /**
     * The layout without the system columns.
     */
    public RowMeta buildRowMeta() {
        return buildRowMeta(false);
    }

    /**
     * One typed field per select field of the model (named by the select, aliased by its alias).
     * With the system metric, non-MDDX models add the Metric column (ext multi models) and the
     * measure key, unless selected.
     */
    public RowMeta buildRowMeta(boolean withSysMetric) {
        AbstractBizModelBean bean = getModelBean();
        // Returns null, not an empty layout, when there are no selects or no model.
        if (CollectionUtils.isEmpty(selects) || null == bean) {
            return null;
        }
        List<Field> fields = new ArrayList<>(selects.size() + 2);
        Set<String> names = new java.util.HashSet<>(8);
        for (SelectField f : selects) {
            // Each select is matched by name to a model field; a select that matches no field is
            // kept only if it has an aggregate function, and is then typed BigDecimal.
            IBaseBizModelDim dim = MDDQueryServiceHelper.getBizModelFieldBean(bean, f.getName());
            Field field = null;
            if (null != dim) {
                field = MDDQueryServiceHelper.buildField(dim.getDataType(), f.getName(), aliasOf(f));
            } else if (null != f.getFunc()) {
                field = new Field(f.getName(), aliasOf(f), DataType.BigDecimalType, true);
            }
            // buildField may also return null; selects that yield no field are dropped, so the
            // layout can have fewer fields than selects.
            if (null != field) {
                fields.add(field);
                // Only names that made it into the layout are recorded, so a dropped select does
                // not prevent Metric or the measure key from being added below.
                names.add(f.getName());
            }
        }
        // MDDX and relation models get no system columns; the Metric column additionally needs an
        // ext multi model.
        if (withSysMetric && !bean.isMddx() && !bean.isRelationModel()) {
            if (bean.isExtMultiModel() && !names.contains("Metric")) {
                fields.add(new Field("Metric", DataType.StringType));
            }
            if (!names.contains(DimConstant.MEASURE_KEY)) {
                fields.add(new Field(DimConstant.MEASURE_KEY, DataType.StringType));
            }
        }
        // Null when no field was built, e.g. when every select names something outside the model
        // and has no function.
        return fields.isEmpty() ? null : new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * One field per selected column of the table (the "f"-prefixed column when it exists), typed
     * by the column, named by the select and aliased by its alias.
     */
    public RowMeta buildRowMeta(AbsDataSource ds, String table) {
        Map<String, Integer> types = new HashMap<>(16);
        for (FieldInfo info : DbMetaDataUtils.fieldInfoList(ds, table)) {
            // Column names are lower-cased for lookup; each value is the column's JDBC type code
            // from the table metadata.
            types.put(info.getFieldName().toLowerCase(), info.getJDBCDataType());
        }
        List<Field> fields = new ArrayList<>(selects.size());
        for (SelectField f : selects) {
            String low = f.getName().trim().toLowerCase();
            // The "f"-prefixed column wins: select "Amount" finds "famount" before "amount".
            Integer type = types.containsKey("f" + low) ? types.get("f" + low) : types.get(low);
            fields.add(new Field(f.getName(), aliasOf(f),
                    null == type ? DataType.StringType : DataType.fromSqlType(type), true));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Includes metric fields.
     */
    public RowMeta buildSrcRowMeta() {
        return buildSrcRowMeta(true);
    }

    /**
     * The layout of rows as the cube gives them: every enabled field of the model (metrics only
     * with withMetric), then Metric (ext multi, non-MDDX) and the measure key (non-MDDX).
     */
    public RowMeta buildSrcRowMeta(boolean withMetric) {
        AbstractBizModelBean bean = getModelBean();
        if (null == bean || null == bean.getBizModelDimCollection()) {
            return null;
        }
        List<Field> fields = new ArrayList<>(16);
        for (Object o : bean.getBizModelDimCollection()) {
            IBaseBizModelDim dim = (IBaseBizModelDim) o;
            // Disabled fields are always skipped, and metric fields are skipped when withMetric is
            // false; a null getEnable counts as disabled.
            if ((!withMetric && dim.isMetric()) || !Boolean.TRUE.equals(dim.getEnable())) {
                continue;
            }
            // Both the name and the alias are the field number, because source rows are not shaped
            // by selects.
            Field field = MDDQueryServiceHelper.buildField(dim.getDataType(), dim.getNumber(), dim.getNumber());
            if (null != field) {
                fields.add(field);
            }
        }
        // Unlike buildRowMeta, this does not check for an existing field of the same name and does
        // not exclude relation models; with an empty field list a non-MDDX model still gets these
        // columns.
        if (bean.isExtMultiModel() && !bean.isMddx()) {
            fields.add(new Field("Metric", DataType.StringType));
        }
        if (!bean.isMddx()) {
            fields.add(new Field(DimConstant.MEASURE_KEY, DataType.StringType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Select fields as alias to name, in select order.
     */
    public Map<String, String> toMapSelectField() {
        // A LinkedHashMap keeps select order; when two selects share an alias, one entry remains,
        // holding the later name at the first position.
        Map<String, String> map = new LinkedHashMap<>(selects.size());
        for (SelectField f : selects) {
            map.put(aliasOf(f), f.getName());
        }
        return map;
    }

    public boolean hasId() {
        for (SelectField f : selects) {
            // Null entries are skipped and case is ignored, so a select named "ID" also counts.
            if (null != f && "id".equalsIgnoreCase(f.getName())) {
                return true;
            }
        }
        return false;
    }

    public void putCustomParam(String key, Object value) {
        // Created on the first put, so getCustomParam returns null until something is put or set.
        if (null == customParam) {
            customParam = new HashMap<>(4);
        }
        customParam.put(key, value);
    }

    private static String aliasOf(SelectField f) {
        // An empty alias counts as none: name "amount" with alias "" gives "amount".
        return null == f.getAlias() || f.getAlias().isEmpty() ? f.getName() : f.getAlias();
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

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /** The business model, resolved from the model cache on first use when both ids are positive. */
    @JSONField(serialize = false)
    public BizModelBean getBizModel() {
        // Looked up once and kept; changing the ids after bizModel is filled does not reload it.
        if (null == bizModel && null != modelId && null != bizModelId && modelId > 0 && bizModelId > 0) {
            bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        }
        return bizModel;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getHaving() {
        return having;
    }

    public void setHaving(List<QFilter> having) {
        this.having = having;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Collection<String> getDefaultAllFilters() {
        return defaultAllFilters;
    }

    public void setDefaultAllFilters(List<String> defaultAllFilters) {
        this.defaultAllFilters = defaultAllFilters;
    }

    public MDDConfig getMddCfg() {
        return mddCfg;
    }

    public void setMddCfg(MDDConfig mddCfg) {
        this.mddCfg = mddCfg;
    }

    public String getDIM_METRIC() {
        return DIM_METRIC;
    }

    public void setDIM_METRIC(String DIM_METRIC) {
        this.DIM_METRIC = DIM_METRIC;
    }

    public List<String> getDIM_METRIC_NUMBERS() {
        return DIM_METRIC_NUMBERS;
    }

    public void setDIM_METRIC_NUMBERS(List<String> DIM_METRIC_NUMBERS) {
        // A null list is replaced by an empty one, so getDIM_METRIC_NUMBERS never returns null
        // after this setter.
        this.DIM_METRIC_NUMBERS = null == DIM_METRIC_NUMBERS ? new ArrayList<>(4) : DIM_METRIC_NUMBERS;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isWeakCache() {
        return weakCache;
    }

    public void setWeakCache(boolean weakCache) {
        this.weakCache = weakCache;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public void setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
    }

    public boolean isNeedCount() {
        return needCount;
    }

    public void setNeedCount(boolean needCount) {
        this.needCount = needCount;
    }

    public boolean isCountExceedLimit() {
        return countExceedLimit;
    }

    public void setCountExceedLimit(boolean countExceedLimit) {
        this.countExceedLimit = countExceedLimit;
    }

    public boolean isCleanCacheForFirstPage() {
        return cleanCacheForFirstPage;
    }

    public void setCleanCacheForFirstPage(boolean cleanCacheForFirstPage) {
        this.cleanCacheForFirstPage = cleanCacheForFirstPage;
    }

    public boolean isCloseMemFilter() {
        return closeMemFilter;
    }

    public void setCloseMemFilter(boolean closeMemFilter) {
        this.closeMemFilter = closeMemFilter;
    }

    public boolean isAlgo() {
        return algo;
    }

    public void setAlgo(boolean algo) {
        this.algo = algo;
    }

    public boolean isCutDimension() {
        return cutDimension;
    }

    public void setCutDimension(boolean cutDimension) {
        this.cutDimension = cutDimension;
    }

    public boolean isCutMetic() {
        return cutMetic;
    }

    public void setCutMetic(boolean cutMetic) {
        this.cutMetic = cutMetic;
    }

    public boolean isIgnoreId() {
        return ignoreId;
    }

    public void setIgnoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
    }

    public boolean isWithSourceMeasure() {
        return withSourceMeasure;
    }

    public void setWithSourceMeasure(boolean withSourceMeasure) {
        this.withSourceMeasure = withSourceMeasure;
    }

    public int getDebugDataLogSize() {
        return debugDataLogSize;
    }

    public void setDebugDataLogSize(int debugDataLogSize) {
        this.debugDataLogSize = debugDataLogSize;
    }

    /**
     * A selected field: its name, the alias it is returned under, and an aggregate function.
     */
    public static class SelectField implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String alias;
        /**
         * Null for a plain field; otherwise the aggregate applied to the field.
         */
        private String func;

        public SelectField() {
        }

        public SelectField(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

        @Override
        public String toString() {
            // Name "amt", alias "a" and func "sum" give "sum(amt) as a"; without a func the result
            // is "amt as a".
            return null == func ? name + " as " + alias : func + "(" + name + ") as " + alias;
        }
    }

    /**
     * Page of a query: page number from 1 and page size.
     */
    public static class Pager implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Pages count from 1.
         */
        private int currPage = 1;
        private int pageSize = 10000;

        public int getCurrPage() {
            return currPage;
        }

        public void setCurrPage(int currPage) {
            this.currPage = currPage;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Cube read options.
     */
    public static class MDDConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Every cube read option starts false.
         */
        private boolean includeNull = false;
        private boolean excludeNullData = false;
        private boolean cancel = false;
        private boolean onlyNumber = false;
        private boolean excludeDynaData = false;
        private boolean checkPar_Son = false;
        private boolean includeDynamicMemberWhenNullFilter = false;
        private boolean excludeNullOrDefault = false;

        public boolean isIncludeNull() {
            return includeNull;
        }

        public void setIncludeNull(boolean includeNull) {
            this.includeNull = includeNull;
        }

        public boolean isExcludeNullData() {
            return excludeNullData;
        }

        public void setExcludeNullData(boolean excludeNullData) {
            this.excludeNullData = excludeNullData;
        }

        public boolean isCancel() {
            return cancel;
        }

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        public boolean isOnlyNumber() {
            return onlyNumber;
        }

        public void setOnlyNumber(boolean onlyNumber) {
            this.onlyNumber = onlyNumber;
        }

        public boolean isExcludeDynaData() {
            return excludeDynaData;
        }

        public void setExcludeDynaData(boolean excludeDynaData) {
            this.excludeDynaData = excludeDynaData;
        }

        public boolean isCheckPar_Son() {
            return checkPar_Son;
        }

        public void setCheckPar_Son(boolean checkPar_Son) {
            this.checkPar_Son = checkPar_Son;
        }

        public boolean isIncludeDynamicMemberWhenNullFilter() {
            return includeDynamicMemberWhenNullFilter;
        }

        public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
            this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
        }

        public boolean isExcludeNullOrDefault() {
            return excludeNullOrDefault;
        }

        public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
            this.excludeNullOrDefault = excludeNullOrDefault;
        }
    }
}
