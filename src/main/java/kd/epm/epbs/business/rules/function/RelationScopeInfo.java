/*
 * Builds a data scope for relational business models: alongside the base class's dimension filters
 * it keeps field-level include filters, except filters and cross-model join filters. Rule
 * functions feed it through scopeIfMissing, except, join and parserScopeExpr. Field filters handed
 * in as arguments are checked against the business model's fields in
 * addRelationDimensionFilterItem before they are stored as include or except entries. The except
 * method subtracts what it can from the include lists and returns a new instance. getFilterMap and
 * getExceptFilterMap group filters by field and condition; outputRuleComputeVO and
 * outputEpdmFilter turn those groups into query input. Model data is read from EpbsModelCache on
 * each call, and join refuses to run once any join filter is present.
 */
package kd.epm.epbs.business.rules.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang3.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds three mutable collections beside the base filters. Most builder methods add to them in
 * place. scopeIfMissing and except return a new instance that shares the join list with this one.
 */
public class RelationScopeInfo extends ScopeInfo {

    /**
     * Scope by relations
     */
    private Collection<RelationDimensionFilterItem> relationFilters = new ArrayList<>();

    /**
     * Except by relations
     */
    private Collection<RelationDimensionFilterItem> exceptRelationFilters = new ArrayList<>();

    /**
     * Cross model join filter
     */
    private final List<EPDMFilter> joinFilter;


    /**
     * The include and except lists start as empty ArrayLists from their field initializers, and
     * the join list starts empty here.
     */
    public RelationScopeInfo() {
        this.joinFilter = new ArrayList<>();
    }

    /**
     * Keeps the given collections by reference, so later additions through either object are
     * visible to both. A null argument replaces the empty default list, which is why toString
     * checks each list for null.
     */
    public RelationScopeInfo(long modelId, long bizmodelId,
                             Collection<DimensionFilterItem> filters,
                             Collection<RelationDimensionFilterItem> relationFilters,
                             Collection<RelationDimensionFilterItem> exceptRelationFilters,
                             List<EPDMFilter> joinFilter) {
        super(modelId, bizmodelId, filters);
        this.relationFilters = relationFilters;
        this.exceptRelationFilters = exceptRelationFilters;
        this.joinFilter = joinFilter;
    }


    /**
     * Same as the constructor above, but only the dimension filters are handed to the base
     * constructor.
     */
    public RelationScopeInfo(Collection<DimensionFilterItem> filters,
                             Collection<RelationDimensionFilterItem> relationFilters,
                             Collection<RelationDimensionFilterItem> exceptRelationFilters,
                             List<EPDMFilter> joinFilter) {
        super(filters);
        this.relationFilters = relationFilters;
        this.exceptRelationFilters = exceptRelationFilters;
        this.joinFilter = joinFilter;
    }

    public Collection<RelationDimensionFilterItem> getRelationFilters() {
        return relationFilters;
    }

    public Collection<RelationDimensionFilterItem> getExceptRelationFilters() {
        return exceptRelationFilters;
    }

    @Override
    public String toString() {
        // Output looks like RelationScopeInfo{D:[m1,m2],f.<condition>:[1, 2]}. Dimension filters
        // are joined with commas. For relation and except filters, String.join over one string
        // just returns the list's own toString, brackets included. Join expressions are appended
        // last.
        StringBuilder sb = new StringBuilder("RelationScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (this.getFilters() != null) {
            this.getFilters().forEach(f -> sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues()))));
        }
        if (this.relationFilters != null) {
            this.relationFilters.forEach(f -> sj.add(String.format("%s.%s:%s", f.getName(),
                    f.getCondition(), String.join(",", f.getValues().toString()))));
        }
        if (this.exceptRelationFilters != null) {
            this.exceptRelationFilters.forEach(f -> sj.add(String.format("%s.%s:%s", f.getName(),
                    f.getCondition(), String.join(",", f.getValues().toString()))));
        }
        if (CollectionUtils.isNotEmpty(this.joinFilter)) {
            this.joinFilter.forEach(f -> sj.add(f.getJoinExpress()));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    @Override
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        // Only the dimension filters of the base-class merge are copied. The loop below then
        // appends the include relation filters of RelationScopeInfo arguments, but not their
        // except filters or joins. This instance is changed and returned.
        this.getFilters().addAll(super.scope(scopeInfos).getFilters());

        for (ScopeInfo scopeInfo : scopeInfos) {
            if (scopeInfo instanceof RelationScopeInfo) {
                this.getRelationFilters().addAll(((RelationScopeInfo) scopeInfo).getRelationFilters());
            }
        }

        return this;
    }

    /**
     * Convenience wrapper that converts a single dimension filter through the collection version.
     */
    private List<RelationDimensionFilterItem> transform2RelationFilters(DimensionFilterItem filter) {
        return this.transform2RelationFilters(Collections.singletonList(filter));
    }

    /**
     * Turns dimension filters into IN filters on business-model fields. A dimension that maps to
     * exactly one business-model dimension is renamed to that dimension's number, for example D
     * mapped only to F gives F IN [m1]. If it maps to zero or several, or the lookup throws, the
     * dimension number is kept as the field name.
     */
    @Override
    protected List<RelationDimensionFilterItem> transform2RelationFilters(Collection<DimensionFilterItem> filters) {

        // Null or empty input yields a new, mutable, empty list.
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>();
        }
        //维度-成员映射集合
        Map<String, List<String>> scopeMap = new HashMap<>(filters.size());
        // A HashMap keyed by name, so a repeated dimension keeps only its last value list. The
        // output order follows the map, not the input.
        for (DimensionFilterItem filter : filters) {
            scopeMap.put(filter.getName(), filter.getValues());
        }
        //1. 查询维度“number”对应的业务模型维度
        //     1.1 如果维度不能唯一转换为业务模型维度，直接按照维度number拼接
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizmodelId());
        List<RelationDimensionFilterItem> relationDimensionFilterItems = new ArrayList<>();
        //2.  对scope遍历转换，直接采用 维度name in 成员值进行转换
        scopeMap.forEach((k, v) -> {
            try {
                DimensionBean dimension = epbsModelCache.getDimension(k);
                // The size check guarantees that get(0) below is the only business-model dimension
                // for this dimension.
                if (bizModelBean.getBizModelDimCollection(dimension.getId()).size() == 1) {
                    relationDimensionFilterItems.add(new RelationDimensionFilterItem(bizModelBean.getBizModelDimCollection(dimension.getId()).get(0).getNumber(),
                            FieldConditionEnum.IN, v));
                    return;
                }
            } catch (Exception e) {
                // Any failure, including a dimension missing from the cache, is logged and falls
                // through to the plain-name fallback below instead of stopping the conversion.
                LOG.error("transform2RelationFilters failed...", e);
            }
            relationDimensionFilterItems.add(new RelationDimensionFilterItem(k, FieldConditionEnum.IN, v));
        });
        return relationDimensionFilterItems;
    }

    @Override
    public void parserScopeExpr(long modelId, String expression) {
        Map<String, Map<String, String>> map = parseDimStr(modelId, expression);
        // parseDimStr supplies a "dim" group and a "not_dim" group. Dimension entries become
        // single-member filters. Non-dimension entries become IN relation filters added directly,
        // without the field-type checks of addRelationDimensionFilterItem.
        map.get("dim").forEach((key, val) -> this.getFilters().add(new DimensionFilterItem(key, Collections.singletonList(val))));
        map.get("not_dim").forEach((key, val) -> this.getRelationFilters().add(new RelationDimensionFilterItem(key, FieldConditionEnum.IN, val)));
    }

    @Override
    protected void parseNotDimField(String dim, String mem,
                                    Map<String, String> notDimMap, BizModelBean bizModelBean) {
        super.parseNotDimField(dim, mem, notDimMap, bizModelBean);
        // parseNotDimField accepts the pair only when the business model has a dimension for that
        // name. It then puts the pair into notDimMap, overwriting any earlier member for the same
        // name. An unknown name raises a RuleException that carries the model number and the name.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dim);
        if (bizModelDim != null) {
            notDimMap.put(dim, mem);
        } else {
            throw new RuleException(String.format(ResManager.loadKDString("模型“%1$s”中没有维度对应字段“%2$s”，请检查条件。",
                            "RelationScopeInfo_12", "epm-epbs-business", new Object[0]),
                    bizModelBean.getNumber(), dim));
        }
    }

    @Override
    protected ScopeInfo scopeIfMissing(boolean skipMissingDim, Object... anys) {
        // 1 匹配解析传入参数
        ScopeInfo scopeInfo = super.scopeIfMissing(skipMissingDim, anys);

        // 2 添加关系过滤
        try {
            // Relation filters and joins from nested RelationScopeInfo arguments are merged into
            // this instance. When skipMissingDim is true, a RuleException from validation is
            // swallowed, and items added before the failing argument stay in place.
            // Arguments handed on as one array are read like the base class reads them.
            Object[] args = anys.length == 1 && anys[0] instanceof Object[] ? (Object[]) anys[0] : anys;
            for (Object any : args) {
                if (any instanceof RelationDimensionFilterItem) {
                    // Each directly passed field filter is validated and may throw RuleException;
                    // it is then added as an include filter.
                    this.addRelationDimensionFilterItem((RelationDimensionFilterItem) any);
                }

                if (any instanceof RelationScopeInfo) {
                    // Include filters from a nested scope are appended without being validated
                    // again, and its except filters are not carried over.
                    this.getRelationFilters().addAll(((RelationScopeInfo) any).getRelationFilters());
                    // 跨模型字段传递
                    this.joinFilter.addAll(((RelationScopeInfo) any).getJoinFilter());
                }
            }
        } catch (RuleException e) {
            if (!skipMissingDim) {
                // Without skipMissingDim every validation failure reaches the caller. With it, the
                // partly merged state is kept and the method still returns normally.
                throw e;
            }
        }

        // Dimension filters come from the base result, not from this instance, so the dimension
        // part of the returned scope is whatever the base merge produced.
        return new RelationScopeInfo(this.getModelId(), this.getBizmodelId(),
                new ArrayList<>(scopeInfo.getFilters()), new ArrayList<>(this.getRelationFilters()),
                new ArrayList<>(this.getExceptRelationFilters()), this.getJoinFilter());
    }


    @Override
    public ScopeInfo except(Object... anys) {
        for (Object any : anys) {
            if (any instanceof RelationDimensionFilterItem) {
                this.addRelationDimensionFilterItem((RelationDimensionFilterItem) any, true);
            } else if (any instanceof ScopeInfo) {
                mergeScopeInfo((ScopeInfo) any);
            } else if (any instanceof ScriptMember) {
                mergeScriptMember((ScriptMember) any);
            } else if (any instanceof List) {
                ((List<Object>) any).forEach(item -> {
                    if (item instanceof ScriptMember) {
                        mergeScriptMember((ScriptMember) item);
                    }
                });
            } else {
                // The error text includes the argument's class name, or null when the argument
                // itself is null.
                String input = any == null ? null : any.getClass().toString();
                throw new RuleException(
                        String.format(ResManager.loadKDString("EXCEPT函数的参数格式不正确，请检查输入参数是否满足要求。",
                                "RelationScopeInfo_8", "epm-epbs-business", new Object[0]), input));
            }
        }
        //排除条件可直接从当前范围中扣除时，直接扣除该部分
        //处理except

        List<RelationDimensionFilterItem> newRelationFilters = new ArrayList<>(this.getRelationFilters());
        // Copies let the subtraction below rewrite entries without changing this instance's own
        // include lists.
        List<DimensionFilterItem> newFilters = new ArrayList<>(this.getFilters());
        List<RelationDimensionFilterItem> remainExcepts = new ArrayList<>();
        // Second pass: only NOT_IN and NOT_EQUAL excepts are subtracted directly from the include
        // filters with the same name. Example: f IN [a,b,c] with f NOT_IN [b] gives f IN [a,c],
        // and that except is dropped. Excepts with other conditions, excepts whose name
        // matches no filter, and excepts whose name matches an include filter that is not IN or
        // EQUAL, are kept as remaining excepts.
        for (RelationDimensionFilterItem exceptFilter : this.getExceptRelationFilters()) {
            String exceptCondition = exceptFilter.getCondition();
            boolean canDirectRemove = FieldConditionEnum.NOT_IN.getCondition().equals(exceptCondition) || FieldConditionEnum.NOT_EQUAL.getCondition().equals(exceptCondition);
            if (!canDirectRemove) {
                remainExcepts.add(exceptFilter);
                continue;
            }
            // Matching uses equals through a HashSet, so the value types must agree. For example,
            // Integer 1 does not remove Long 1.
            Set<Object> exceptValues = new HashSet<>(exceptFilter.getValues());
            boolean hitAny = false;
            // keepExcept is set when a same-named include filter uses a condition other than IN or
            // EQUAL. Such a filter cannot be reduced, so the except must still be applied at query
            // time even if other filters were reduced.
            boolean keepExcept = false;
            for (int i = 0; i < newRelationFilters.size(); i++) {
                RelationDimensionFilterItem posFilter = newRelationFilters.get(i);
                // Every same-named include filter is reduced, not just the first one found.
                if (posFilter.getName().equals(exceptFilter.getName())) {
                    if (!FieldConditionEnum.IN.getCondition().equals(posFilter.getCondition())
                            && !FieldConditionEnum.EQUAL.getCondition().equals(posFilter.getCondition())) {
                        keepExcept = true;
                        continue;
                    }
                    List<Object> newValues = new ArrayList<>(posFilter.getValues());
                    newValues.removeIf(exceptValues::contains);
                    // A new item replaces the old one, so the original filter objects stay
                    // untouched. A filter can end up empty: f IN [b] with f NOT_IN [b] gives f IN
                    // [].
                    newRelationFilters.set(i, new RelationDimensionFilterItem(posFilter.getName(), posFilter.getCondition(), newValues));
                    hitAny = true;
                }
            }
            //同时从维度过滤中扣除
            Set<String> exceptStrValues = new HashSet<>();
            // Dimension filter values are strings, so except values are compared by
            // String.valueOf, for example 2 removes "2". Dimension filters match by name only,
            // whatever their condition.
            exceptValues.forEach(v -> exceptStrValues.add(String.valueOf(v)));
            for (int i = 0; i < newFilters.size(); i++) {
                DimensionFilterItem dimFilter = newFilters.get(i);
                if (dimFilter.getName().equals(exceptFilter.getName())) {
                    List<String> newValues = new ArrayList<>(dimFilter.getValues());
                    newValues.removeIf(exceptStrValues::contains);
                    newFilters.set(i, new DimensionFilterItem(dimFilter.getName(), newValues));
                    hitAny = true;
                }
            }
            //未能直接扣除的保留为排除条件
            if (!hitAny || keepExcept) {
                // An except that changed nothing, or that meets a same-named filter it cannot
                // reduce, is kept for the query.
                remainExcepts.add(exceptFilter);
            }
        }

        // Both lists in the new instance are the reduced copies, while the join list is shared
        // with this instance.
        return new RelationScopeInfo(this.getModelId(), this.getBizmodelId(),
                newFilters, newRelationFilters, remainExcepts, this.getJoinFilter());
    }

    @Override
    public ScopeInfo join(Object... anys) {
        // 1 参数校验
        // 1.1 参数个数
        if (anys.length != 2) {
            throw new RuleException(ResManager.loadKDString("JOIN函数缺失必要参数，请补充参数，形如：JOIN(数据模型编码,关联查询条件)。",
                    "ScopeInfo_12", "epm-epbs-business", new Object[0]));
        }

        // 1.2 JOIN函数已经使用过
        if (CollectionUtils.isNotEmpty(this.joinFilter)) {
            throw new RuleException(ResManager.loadKDString("在一个SCOPE中只能进行一次JOIN函数。",
                    "RelationScopeInfo_15", "epm-epbs-business", new Object[0]));
        }

        // 1.3 关联查询模型不能是当前模型
        String relationModelNumber = String.valueOf(anys[0]);
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizmodelId());
        // The first argument is turned into text with String.valueOf, so any object is compared by
        // its string form.
        if (relationModelNumber.equals(bizModelBean.getNumber())) {
            throw new RuleException(String.format(ResManager.loadKDString(
                    "JOIN函数必须指定不同的数据模型。", "RelationScopeInfo_13",
                    "epm-epbs-business", new Object[0]), relationModelNumber));
        }

        // 1.4 JOIN模型在当前环境是否存在
        BizModelBean bizModelByNum;
        try {
            // Only a KDBizException from the lookup is turned into the "model does not exist"
            // RuleException; other exceptions pass through.
            bizModelByNum = epbsModelCache.getBizModelByNum(relationModelNumber);
        } catch (KDBizException e) {
            throw new RuleException(String.format(ResManager.loadKDString(
                    "JOIN函数指定的数据模型“%s”不存在。", "ScopeInfo_11",
                    "epm-epbs-business", new Object[0]), relationModelNumber));
        }

        // 1.5 联查条件格式是否正确
        if (!(anys[1] instanceof String)) {
            // The join condition must already be a String; it is not converted the way the model
            // number is.
            throw new RuleException(ResManager.loadKDString("JOIN函数指定的关联条件需是字符串类型，" +
                            "多个关联条件之间用英文逗号分隔，形如：'DM01.col4=DM02.col4'。",
                    "RelationScopeInfo_14", "epm-epbs-business", new Object[0]));
        }

        // 1.6 当前模型和join模型是否是关系模型
        if (!(bizModelBean.isRelationModel() && bizModelByNum.isRelationModel())) {
            throw new RuleException(ResManager.loadKDString("使用JOIN函数关联查询范围时，" +
                            "要求SCOPE函数和JOIN函数的数据模型均是关系模型。",
                    "ScopeInfo_14", "epm-epbs-business", new Object[0]));
        }

        // 2 创建跨表过滤器
        EPDMFilter join = RuleUtil.createJoinFilter(bizModelBean, bizModelByNum,
                (String) anys[1], this::matchContent);

        // 3 记录跨表过滤器
        this.joinFilter.add(join);

        // The same instance is returned with the join added, unlike except, which builds a new
        // scope.
        return this;
    }

    @Override
    public EPDMFilter outputEpdmFilter() {
        // Except filters are ANDed onto the base filter, with one block per field; without a base
        // filter the first except block starts it.
        EPDMFilter epdmFilter = super.outputEpdmFilter();
        // Except filters are grouped by field and then by condition before each group becomes one
        // block.
        Map<String, Map<String, List<Object>>> exceptFilterMap = getExceptFilterMap();
        for (Map.Entry<String, Map<String, List<Object>>> e : exceptFilterMap.entrySet()) {
            EPDMFilter tempFilter = getExceptEpdmFilter(e);
            // The blocks are combined with AND in map order, so the result is the base filter with
            // every field's except block applied.
            epdmFilter = epdmFilter == null ? tempFilter : epdmFilter.and(tempFilter);
        }
        return epdmFilter;
    }

    /**
     * Used as the content extractor handed to RuleUtil.createJoinFilter. Text after the last
     * opening parenthesis is taken only when one is present, and text before the last closing
     * parenthesis only when one remains. Input with neither is returned unchanged.
     */
    private String matchContent(String input) {
        String temp = input;
        if (input.contains("(")) {
            temp = StringUtils.substringAfterLast(input, "(");
        }
        if (temp.contains(")")) {
            return StringUtils.substringBeforeLast(temp, ")");
        } else {
            return temp;
        }
    }

    private void mergeScriptMember(ScriptMember any) {
        // The member becomes a one-value filter on its dimension number. That filter is mapped to
        // a field name and then stored as a validated except entry.
        List<RelationDimensionFilterItem> relationDimensionFilterItems = this.transform2RelationFilters(
                new DimensionFilterItem(any.getDimension().getNumber(), Collections.singletonList(any.getNumber())));
        relationDimensionFilterItems.forEach(filterItem -> this.addRelationDimensionFilterItem(filterItem, true));
    }

    private void mergeScopeInfo(ScopeInfo any) {
        // Only the dimension filters of the given scope are used; any relation filters it holds
        // are ignored.
        List<RelationDimensionFilterItem> relationDimensionFilterItems = this.transform2RelationFilters(any.getFilters());
        relationDimensionFilterItems.forEach(filterItem -> this.addRelationDimensionFilterItem(filterItem, true));
    }

    protected void addRelationDimensionFilterItem(RelationDimensionFilterItem filterItem) {
        // Adds the filter as an include filter after the same validation used for excepts.
        this.addRelationDimensionFilterItem(filterItem, false);
    }

    /**
     * Checks that the field exists, then applies condition-specific checks. MORETHAN and LESSTHAN
     * values are also converted to BigDecimal. The item is stored as an include filter, or as a
     * new except item with the condition switched.
     */
    protected void addRelationDimensionFilterItem(RelationDimensionFilterItem filterItem, boolean isExcept) {

        // The number-to-field map is rebuilt from the cache on every call.
        Map<String, BizModelFieldBean> relationFieldNumbers = getRelationFieldNumbers();

        FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCondition(filterItem.getCondition());

        // 校验条件中的字段是否存在
        BizModelFieldBean relationFieldBean = relationFieldNumbers.get(filterItem.getName());
        // The error message names the condition through the enum's name together with the missing
        // field.
        if (relationFieldBean == null) {
            throw new RuleException(String.format(ResManager.loadKDString("%1$s函数指定的字段“%2$s”不存在。", "RelationScopeInfo_1",
                            "epm-epbs-business", new Object[0]), fieldConditionEnum.name(), filterItem.getName()));
        }

        switch (fieldConditionEnum) {
            case LIKE:
                // LIKE is allowed only on text fields.
                if (!relationFieldBean.getDataType().isString()) {
                    throw new RuleException(ResManager.loadKDString(
                            "LIKE函数指定的字段仅支持文本类型。", "RelationScopeInfo_3",
                            "epm-epbs-business", new Object[0]));
                }
                for (Object value : filterItem.getValues()) {
                    String likeValue = (String) value;
                    // A pattern is accepted if it starts or ends with %, so "%ab" and "ab%" pass
                    // while "a%b" fails.
                    if (!likeValue.startsWith("%") && !likeValue.endsWith("%")) {
                        throw new RuleException(ResManager.loadKDString(
                                "LIKE函数指定的模糊匹配内容格式错误，仅支持“%xxxx”、“xxxx%”及“%xxxx%”三种形式。",
                                "RelationScopeInfo_9", "epm-epbs-business", new Object[0]));
                    }
                }
                break;
            case IN:
                Class<?> targetClazz;
                // Text and date fields expect String values, decimal fields expect any Number, and
                // every other type is rejected.
                if (relationFieldBean.getDataType().isString()) {
                    targetClazz = String.class;
                } else if (relationFieldBean.getDataType().isDecimal()) {
                    targetClazz = Number.class;
                } else if (relationFieldBean.getDataType().isDate()) {
                    // 日期类型按字符串处理
                    targetClazz = String.class;
                } else {
                    throw new RuleException(String.format(ResManager.loadKDString(
                            "IN函数指定的字段不支持当前类型“%s”。",
                            "RelationScopeInfo_10", "epm-epbs-business", new Object[0]),
                            relationFieldBean.getDataType()));
                }

                Class<?> lastTimeClazz = null;
                for (Object value : filterItem.getValues()) {
                    // 值可能是null，此时跳过当前循环
                    if (Objects.isNull(value)) {
                        // Null values are skipped, so a list holding only nulls passes the check.
                        continue;
                    }

                    // 用户输入值的类型和字段类型是否相匹配
                    if (ClassUtils.isAssignable(value.getClass(), targetClazz)) {
                        // All non-null values must share one concrete class. For example, [1, 2L]
                        // is rejected even though both are Numbers.
                        if (lastTimeClazz == null || value.getClass() == lastTimeClazz) {
                            lastTimeClazz = value.getClass();
                        } else {
                            throw new RuleException(ResManager.loadKDString(
                                    "IN函数指定的匹配值不能有多种数据类型。",
                                    "RelationScopeInfo_4", "epm-epbs-business", new Object[0]));
                        }
                    } else {
                        throw new RuleException(ResManager.loadKDString(
                                "IN函数指定的匹配值格式错误，请检查输入参数是否满足要求。",
                                "RelationScopeInfo_5", "epm-epbs-business", new Object[0]));
                    }
                }
                break;
            case MORETHAN:
            case LESSTHAN:

                if (!relationFieldBean.getDataType().isDecimal()) {
                    throw new RuleException(String.format(ResManager.loadKDString(
                            "%s函数指定的字段仅支持数值类型。",
                            "RelationScopeInfo_7", "epm-epbs-business", new Object[0]),
                            fieldConditionEnum.name()));
                }

                List<Object> filterValues = new ArrayList<>();
                try {
                    for (Object value : filterItem.getValues()) {
                        // Each value is parsed from its toString. "12.5" becomes 12.5, while "abc"
                        // or a null value raises an exception that the catch turns into a
                        // RuleException.
                        filterValues.add(new BigDecimal(value.toString()));
                    }
                } catch (Exception e) {
                    throw new RuleException(String.format(ResManager.loadKDString(
                            "%s函数指定的匹配值类型错误，只能是数值类型。",
                            "RelationScopeInfo_11", "epm-epbs-business", new Object[0]),
                            fieldConditionEnum.name()));
                }
                // The converted list replaces the values on the caller's item, and that same
                // object is then stored.
                filterItem.setValues(filterValues);

                break;
            // Any other condition passes with only the field-existence check.
            default:
                break;
        }
        if (isExcept) {
            // The except copy reuses the same value list object as the incoming item.
            this.getExceptRelationFilters().add(new RelationDimensionFilterItem(
                    filterItem.getName(), fieldConditionEnum.getExceptCondition(), filterItem.getValues()));
        } else {
            this.getRelationFilters().add(filterItem);
        }
    }


    public List<EPDMFilter> getJoinFilter() {
        // Returns the live list, so changes made through it affect this scope and any instance
        // sharing the list.
        return joinFilter;
    }

    /**
     * Map<filterName, Map<condition, List<Object>>>
     *
     * @return 字段名 -> 条件 -> 值列表
     */
    @Override
    @NotNull
    protected Map<String, Map<String, List<Object>>> getFilterMap() {
        // Groups values by field name and then condition. Include relation filters come first,
        // then dimension filters mapped to field names, and matching pairs are concatenated: F IN
        // [a] plus a dimension mapped to F IN [b] gives F -> {IN: [a, b]}. Except filters are left
        // out.
        Map<String, Map<String, List<Object>>> filterMap = new HashMap<>();

        for (RelationDimensionFilterItem relationFilter : this.relationFilters) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }

        //进行维度与bizModelDim的转换
        List<RelationDimensionFilterItem> relationDimensionFilterItems = this.transform2RelationFilters(this.getFilters());

        for (RelationDimensionFilterItem relationFilter : relationDimensionFilterItems) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }

        return filterMap;
    }

    private Map<String, Map<String, List<Object>>> getExceptFilterMap() {
        // Uses the same grouping as getFilterMap, but only over the except filters.
        Map<String, Map<String, List<Object>>> filterMap = new HashMap<>();

        for (RelationDimensionFilterItem relationFilter : this.exceptRelationFilters) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }

        return filterMap;
    }

    @Override
    public RuleComputeVO outputRuleComputeVO() {

        // The result carries only the include map plus whatever RuleUtil.addGlobalFilter adds;
        // except filters are not part of it.
        RuleComputeVO ruleComputeVO = new RuleComputeVO();

        // 1 构建过滤条件
        Map<String, Map<String, List<Object>>> filterMap = getFilterMap();

        // 2 添加全局过滤条件
        RuleUtil.addGlobalFilter(filterMap, ruleComputeVO);

        // 3 设置过滤条件
        ruleComputeVO.setFilterMap(filterMap);


        return ruleComputeVO;
    }

    @Override
    @Nullable
    public EPDMFilter getEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {

        // Builds one OR block for a field. Each value is first formatted by RuleUtil.formatValue
        // for that field. IN and EQUAL entries each give one IN filter over the whole list, and
        // other conditions give one filter per value. For example, {IN:[a,b], c:[x,y]} gives F IN
        // [a,b] OR F c x OR F c y. An empty condition map returns null.
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
        EPDMFilter tempFilter = null;

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId());

        for (Map.Entry<String, List<Object>> entry : v.entrySet()) {
            String condition = entry.getKey();
            List<Object> value = new ArrayList<>();
            entry.getValue().forEach(val -> value.add(RuleUtil.formatValue(bizModelBean, k, val)));
            if (FieldConditionEnum.IN.getCondition().equals(condition) ||
                    FieldConditionEnum.EQUAL.getCondition().equals(condition)) {
                // IN 与 EQUAL 统一按 IN 处理
                condition = FieldConditionEnum.IN.getCondition();
                tempFilter = tempFilter == null ? new EPDMFilter(k, condition, value) :
                        tempFilter.or(new EPDMFilter(k, condition, value));
            } else {
                for (Object item : value) {
                    tempFilter = tempFilter == null ? new EPDMFilter(k, condition, item) :
                            tempFilter.or(new EPDMFilter(k, condition, item));
                }
            }
        }
        return tempFilter;
    }

    @Nullable
    public EPDMFilter getExceptEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {
        // Same layout as getEpdmFilter but joined with AND, and NOT_IN is kept as a single list
        // filter. For example, {NOT_IN:[a,b], c:[x,y]} gives F NOT_IN [a,b] AND F c x AND F c y.
        // An empty condition map returns null.
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
        EPDMFilter tempFilter = null;

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId());

        for (Map.Entry<String, List<Object>> entry : v.entrySet()) {
            String condition = entry.getKey();
            List<Object> value = new ArrayList<>();
            entry.getValue().forEach(val -> value.add(RuleUtil.formatValue(bizModelBean, k, val)));
            if (FieldConditionEnum.IN.getCondition().equals(condition) ||
                    FieldConditionEnum.EQUAL.getCondition().equals(condition)) {
                // IN 与 EQUAL 统一按 IN 处理
                condition = FieldConditionEnum.IN.getCondition();
                tempFilter = tempFilter == null ? new EPDMFilter(k, condition, value) :
                        tempFilter.and(new EPDMFilter(k, condition, value));
            } else if (FieldConditionEnum.NOT_IN.getCondition().equals(condition)) {
                tempFilter = tempFilter == null ? new EPDMFilter(k, condition, value) :
                        tempFilter.and(new EPDMFilter(k, condition, value));
            } else {
                for (Object item : value) {
                    tempFilter = tempFilter == null ? new EPDMFilter(k, condition, item) :
                            tempFilter.and(new EPDMFilter(k, condition, item));
                }
            }
        }
        return tempFilter;
    }

    /**
     * 获取关系字段number
     *
     * @return 字段number -> 字段
     */
    @NotNull
    private Map<String, BizModelFieldBean> getRelationFieldNumbers() {
        // The business model's fields are keyed by id in the cache. They are re-keyed by number
        // here, and if two fields share a number, the last one put wins.
        Map<Long, BizModelFieldBean> relationFieldMap =
                EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId()).getBizModelFieldMap();

        Map<String, BizModelFieldBean> relationFieldNumbers = new HashMap<>();
        relationFieldMap.forEach((k, v) -> relationFieldNumbers.put(v.getNumber(), v));
        return relationFieldNumbers;
    }
}
