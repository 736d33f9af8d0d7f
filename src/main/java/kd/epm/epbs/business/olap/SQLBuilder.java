/*
 * Collects the parts of one multidimensional query against a cube catalog: selected dimension
 * fields, member filters per dimension, lazy filters, measures and a set of flags that are only
 * stored and returned here. Filters are kept as an ordered list of dimension-to-members pairs;
 * lookups, replacements and merges act on the first pair with a matching key, while addFilter
 * appends without looking. A filter with no members marks the whole query as one that returns
 * nothing. checkSelf requires a catalog and at least one selected field, and measures fall back to
 * the money column when none were added.
 */
package kd.epm.epbs.business.olap;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DynamicCalcVersion;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ToStringHelper;

public class SQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String cubecatalog;

    private long modelId;
    /**
     * Selected dimension fields in insertion order; addSelectField rejects repeats.
     */
    private List<String> selector = new LinkedList<String>();
    /**
     * Each pair holds a dimension key and the members it is limited to; the same key may appear
     * more than once when added through addFilter.
     */
    private List<Pair<String, String[]>> filters = new ArrayList<Pair<String, String[]>>();
    /**
     * Lazy filters grouped by dimension key, each group a set so an equal filter is stored once.
     */
    private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<>(8);
    /**
     * Every row lazy filter added is chained into this one with and; null means none was added.
     */
    private IRowLazyFilter rowLazyFiler = null;
    private List<String> measures = new LinkedList<>();

    /**
     * Defaults to -1 and is only stored and returned in this class.
     */
    private int top = -1;

    private boolean isIncludeNull = false;

    private boolean excludeNullData = false;
    private boolean isCancel = false;
    /**
     * 是否只取数值维度
     */
    private boolean isOnlyNumber = false;
    private boolean excludeDynaData = false;
    private boolean isCheckPar_Son = true;

    /**
     * 为true时，表示如果过滤条件为NULL时，包含所有的动态成员，为false时,代表代表查询不包含任何数据
     */
    private boolean includeDynamicMemberWhenNullFilter = false;

    /**
     * 排除金额为默认值或null的数据
     */
    private boolean excludeNullOrDefault = false;

    /**
     * 度量过滤，key度量，val过滤条件
     */
    private Map<String, String> measureFilter;

    private boolean mddx;

    /**
     * 当维度过滤条件为NULL时，是否查询ALL()成员,默认为false
     */
    private boolean selectALLWhenNullFilter = false;

    /**
     * 动态计算版本，默认V1
     */
    private DynamicCalcVersion dynamicCalcVersion = DynamicCalcVersion.V1;


    private PaginationContext paginationContext;

    protected SQLBuilder() {
    }

    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return this.cubecatalog;
    }

    protected void setCubecatalog(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void addSelectField(String... dimKeys) {

        // Each field is checked against those already added, including earlier ones in the same
        // call, so addSelectField("a", "b", "a") adds a and b and then throws, leaving both in
        // place.
        for (String f : dimKeys) {
            if (selector.contains(f)) {
                throw new MDQueryException(String.format("set repeated field:%s", f));
            }
            selector.add(f);
        }
    }

    public String[] getSelectField() {
        return selector.toArray(new String[0]);
    }

    public void addFilter(String dimKey, String... values) {
        // Appends without checking for an existing pair, so a second filter on the same key is not
        // seen by getFilter or the replace and merge methods, which stop at the first match.
        filters.add(Pair.onePair(dimKey, values));
    }

    public void addRowLazyFilter(IRowLazyFilter filter) {
        // Example: adding f1 then f2 leaves f1.and(f2) as the row filter.
        this.rowLazyFiler = this.rowLazyFiler == null ? filter : this.rowLazyFiler.and(filter);
    }

    public IRowLazyFilter getRowLazyFiler(){
        return this.rowLazyFiler;
    }

    public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
        // The set for a key is created on first use and reused afterwards, so filters for one
        // dimension accumulate.
        this.lazyFilter.compute(dimKey, (k, v) -> {
            Set<ISqlLazyFilter> set = null;
            if (v == null) {
                set = new HashSet<>();
                set.add(filter);
            } else {
                set = v;
                set.add(filter);
            }
            return set;
        });
    }

    public Map<String, Set<ISqlLazyFilter>> getLazyFilter() {
        return this.lazyFilter;
    }

    public boolean containFilter(String dimKey) {
        return getFilter(dimKey) != null;
    }

    /**
     * 覆盖过滤成员
     *
     * @param dimKey 维度编码
     * @param values 需要过滤的成员
     */
    public void replaceOrAddFilter(String dimKey, String... values) {
        boolean isReplace = false;
        for (int i = 0; i < filters.size(); i++) {
            // Only the first pair with this key is replaced, and it keeps its position in the
            // list.
            if (dimKey.equals(filters.get(i).p1)) {
                filters.set(i, Pair.onePair(filters.get(i).p1, values));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            addFilter(dimKey, values);
        }
    }

    /**
     * 合并过滤成员
     *
     * @param dimKey 维度编码
     * @param values 需要过滤的成员
     */
    public void mergeOrAddFilter(String dimKey, Set<String> values) {
        boolean isReplace = false;
        for (int i = 0; i < filters.size(); i++) {
            if (dimKey.equals(filters.get(i).p1)) {
                // The caller's set is changed in place: existing {a, b} merged with {b, c} leaves
                // {a, b, c} in both the set and the new filter, in the set's iteration order.
                values.addAll(Arrays.asList(filters.get(i).p2));
                filters.set(i, Pair.onePair(filters.get(i).p1, values.toArray(new String[0])));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            addFilter(dimKey, values.toArray(new String[0]));
        }
    }

    /**
     * 与已有过滤成员取交集
     *
     * @param dimKey       维度编码
     * @param filterValues 需要过滤的成员
     */
    public void andFilter(String dimKey, Set<String> filterValues) {
        if (containFilter(dimKey)) {
            String[] values = getFilter(dimKey).p2;
            // filterValues is narrowed in place; existing {a, b} with {b, c} gives {b}, and an
            // empty intersection leaves a filter with no members, which isInValidQuery then
            // reports.
            filterValues.retainAll(Sets.newHashSet(values));
            replaceOrAddFilter(dimKey, filterValues.toArray(new String[0]));
        } else {
            // With no existing filter the given members become the filter unchanged.
            addFilter(dimKey, filterValues.toArray(new String[0]));
        }
    }

    /**
     * 是否不需要查询,比如查询
     * select * from modelId where 1=2
     *
     * @return
     */
    public boolean isInValidQuery() {
        // True when any dimension is limited to zero members, as after an empty intersection in
        // andFilter; an empty filter list gives false.
        return filters.stream().anyMatch(e -> e.p2.length == 0);
    }

    /**
     * 添加过滤成员
     *
     * @param dimKey       维度编码
     * @param filterValues 需要过滤的成员
     */
    public void orFilter(String dimKey, Set<String> filterValues) {
        mergeOrAddFilter(dimKey, filterValues);
    }


    public List<Pair<String, String[]>> getFilters() {
        // Returns the live list, so changes made by callers affect this builder.
        return filters;
    }

    /**
     * 获取维度过滤
     *
     * @param dimNum
     * @return
     */
    public Pair<String, String[]> getFilter(String dimNum) {
        // Matches by key and returns the first pair or null, which is what containFilter tests.
        return filters.stream().filter(f -> f.p1.equals(dimNum)).findFirst().orElse(null);
    }

    public void addMeasures(String... measures) {
        for (String m : measures) {
            // A repeat throws after the measures before it in the same call have been added.
            if (this.measures.contains(m)) {
                throw new MDQueryException(String.format("set repeated measure:%s", m));
            }
            this.measures.add(m);
        }
    }

    public String[] getMeasures() {
        // With no measures added, the money column code is returned as the only measure;
        // hasMeasures tells the two cases apart.
        return (measures.isEmpty() ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()}
                : this.measures.toArray(new String[0]));
    }

    public boolean hasMeasures() {
        return !measures.isEmpty();
    }

    public void reset() {
        // Clears only fields, filters and measures; everything else, including the lazy filters,
        // flags and top, is kept.
        this.selector.clear();
        this.filters.clear();
        this.measures.clear();
    }

    public void checkSelf() {
        // Measures are not checked because getMeasures always supplies at least one.
        if (StringUtils.isEmpty(cubecatalog) || selector.isEmpty()) {
            throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
        }
    }

    public int getTop() {
        return top;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isIncludeNull() {
        return isIncludeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.isIncludeNull = isIncludeNull;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public boolean isOnlyNumber() {
        return this.isOnlyNumber;
    }

    public void setOnlyNumber(boolean isOnlyNumber) {
        this.isOnlyNumber = isOnlyNumber;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isCheckPar_Son() {
        return isCheckPar_Son;
    }

    public void setCheckPar_Son(boolean checkPar_Son) {
        isCheckPar_Son = checkPar_Son;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setFilters(List<Pair<String, String[]>> filters) {
        // Replaces the list itself, so later addFilter calls write into the caller's list.
        this.filters = filters;
    }

    public List<String> getSelector() {
        return selector;
    }

    public void setSelector(List<String> selector) {
        // Later addSelectField calls write into the list passed here.
        this.selector = selector;
    }

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public boolean isSelectALLWhenNullFilter() {
        return selectALLWhenNullFilter;
    }

    public void setSelectALLWhenNullFilter(boolean selectALLWhenNullFilter) {
        this.selectALLWhenNullFilter = selectALLWhenNullFilter;
    }

    public DynamicCalcVersion getDynamicCalcVersion() {
        return dynamicCalcVersion;
    }

    public void setDynamicCalcVersion(DynamicCalcVersion dynamicCalcVersion) {
        this.dynamicCalcVersion = dynamicCalcVersion;
    }

    public PaginationContext getPaginationContext() {
        return paginationContext;
    }

    public void setPaginationContext(PaginationContext paginationContext) {
        this.paginationContext = paginationContext;
    }
}
