/*
 * Holds a query scope as a collection of per-dimension member filters tied to a model id and a
 * business-model id, and builds new scopes from it. The scope overloads gather members from other
 * scopes and script members into a name-to-set map, fold in this instance's own filters and check
 * the remaining names against the business model read from the model cache. except and mergeReduce
 * change this instance in place instead. parseDimStr reads "dim@member" text into filters, and
 * getQFilter turns the filters into ORed and ANDed EPDMFilters and then a QFilter. The ids must be
 * set before any method that reads the model cache.
 */
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeInfo {

    protected static final Log LOG = LogFactory.getLog(ScopeInfo.class);

    /**
     * Defaults to a modifiable list, but constructors may install a caller's collection or a
     * singleton set. except, mergeReduce and parserScopeExpr add to it, so they need a modifiable
     * collection.
     */
    private Collection<DimensionFilterItem> filters = new ArrayList<>();

    private long modelId;

    private long bizmodelId;

    /**
     * When false, scope(List) treats this scope's filters as members to remove rather than members
     * to keep.
     */
    private boolean isInclude = true;

    public ScopeInfo() {

    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizmodelId() {
        return bizmodelId;
    }

    public void setBizmodelId(long bizmodelId) {
        this.bizmodelId = bizmodelId;
    }

    public ScopeInfo(long modelId, long bizmodelId) {
        this.modelId = modelId;
        this.bizmodelId = bizmodelId;
    }

    public ScopeInfo(long modelId, long bizmodelId, Collection<DimensionFilterItem> filters) {
        this.modelId = modelId;
        this.bizmodelId = bizmodelId;
        this.filters = filters;
    }



    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters = filters;
    }

    public ScopeInfo(DimensionFilterItem filter){
        // Collections.singleton yields an immutable one-element set, so later adds to filters are
        // not possible for this instance.
        this.filters = Collections.singleton(filter);
    }


    public ScopeInfo(DimensionFilterItem filter, boolean isInclude){
        this(filter);
        this.isInclude= isInclude;
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters, boolean isInclude){
        this(filters);
        this.isInclude = isInclude;
    }

    public void setInclude(boolean include) {
        isInclude = include;
    }

    public final Collection<DimensionFilterItem> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (filters != null) {
            // Renders, for example, ScopeInfo{Account:[a,b],Year:[y1]}, with one entry per filter.
            filters.forEach(f -> sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues()))));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    /**
     * 多个范围取交集
     *
     * @param anys
     * @return
     */
    public ScopeInfo and(Object... anys) {
        // Delegates to scope(Object...), which unions values per dimension and rejects names
        // missing from the business model.
        return scope(anys);
    }

    /**
     * 多个范围取交集
     *
     * @param scopeInfos
     * @return
     */
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        // 维度->值多个filter中取交集
        Map<String, List<String>> dim2Values = new LinkedHashMap<String, List<String>>();
        // Per dimension, an include scope keeps only its values (the first one seen sets them). An
        // exclude scope first seeds an unseen dimension with all of its business-model members,
        // then removes its own values. With members {x,y,z}, include A:[x,y] and exclude A:[y]
        // give [x] in either order.
        scopeInfos.forEach(scopeInfo -> {
            scopeInfo.getFilters().forEach(dimensionFilterItem -> {
                if(scopeInfo.isInclude){
                    if (CollectionUtils.isNotEmpty(dimensionFilterItem.getValues())) {
                        List<String> values = dim2Values.get(dimensionFilterItem.getName());
                        if (values == null) {
                            dim2Values.put(dimensionFilterItem.getName(), new ArrayList<>(dimensionFilterItem.getValues()));
                        } else {
                            // retainAll intersects the values with those of a later include scope.
                            // An include filter with no values is skipped, so it does not restrict
                            // its dimension.
                            values.retainAll(dimensionFilterItem.getValues());
                        }
                    }
                }else{
                    // The seed lookup uses this instance's model and business-model ids, not those
                    // of the scope being read.
                    dim2Values.computeIfAbsent(dimensionFilterItem.getName(), k -> {
                        EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(getModelId());
                        Set<MemberBean> bizModelAllDimMembers = emrModelCache.getBizModelAllDimMembers(getBizmodelId(), dimensionFilterItem.getName());
                        Set<String> allMembers = bizModelAllDimMembers.stream().map(memberBean -> {
                            return memberBean.getNumber();
                        }).collect(Collectors.toSet());
                        return new ArrayList<>(allMembers);
                    }).removeAll(dimensionFilterItem.getValues());
                }
            });
        });
        // The LinkedHashMap keeps dimensions in first-seen order, and the result carries this
        // instance's ids.
        List<DimensionFilterItem> scopeFilters = new ArrayList<>();
        dim2Values.forEach((k, v) -> {
            scopeFilters.add(new DimensionFilterItem(k, v));
        });
        return new ScopeInfo(this.getModelId(), this.getBizmodelId(), scopeFilters);
    }

    /**
     * 
     * 将参数与当前filter合并构造ScopeInfo，参数中的维度在业务模型中不存在时抛出异常。
     *
     * @param anys
     * @return
     */
    public ScopeInfo scope(Object... anys) {
        return scopeIfMissing(false, anys);
    }

    public ScopeInfo scopeIgnoreContext(Object... anys) {
        return scopeIfMissing(true, anys);
    }

    /**
     * Values from the arguments are unioned per dimension first. For example, arguments Account@a
     * and Account@b plus an own filter Account:[c] give Account:[a,b,c] when skipMissingDim is
     * false. When it is true, the own non-empty [c] replaces the argument values.
     */
    protected ScopeInfo scopeIfMissing(boolean skipMissingDim, Object... anys) {
        Map<String, Set<String>> tempMap = new HashMap<>(16);
        // A single Object[] argument is unwrapped, so an array passed through as one vararg is
        // read element by element.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            merge((Object[]) anys[0], tempMap);
        } else {
            merge(anys, tempMap);
        }
        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        // Each own dimension is removed from tempMap after use, so the later check sees only
        // dimensions that came from the arguments alone; own filter names are not validated.
        for (DimensionFilterItem filter : filters) {
            tempMap.putIfAbsent(filter.getName(), new HashSet<>());
            if (skipMissingDim) {
                //Scope（@dim,mem）和Script维度成员，并列存在时，忽略Scope维度
                if (CollectionUtils.isNotEmpty(filter.getValues())) {
                    tempMap.put(filter.getName(), new HashSet<>(filter.getValues()));
                }
            } else {
                tempMap.get(filter.getName()).addAll(filter.getValues());
            }
            Set<String> values = tempMap.remove(filter.getName());
            tempFilter.add(new DimensionFilterItem(filter.getName(), new ArrayList(values)));
        }

        // Valid names are both the number and the short number of each dimension linked to the
        // business model; linked ids absent from the dimension map are ignored.
        Map<Long, DimensionBean> dimensionMap = EpbsModelCacheHelper.get(getModelId()).getDimensionMap();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizmodelId());
        Set<Long> dimensions = bizModelBean.getDimensions();
        List<String> dimensionNumbers = new ArrayList<String>();
        dimensions.forEach(id -> {
            if (dimensionMap.containsKey(id)) {
                dimensionNumbers.add(dimensionMap.get(id).getNumber());
                dimensionNumbers.add(dimensionMap.get(id).getShortNumber());

            }
        });
        // An argument-only dimension that is unknown throws in scope() and is silently dropped in
        // scopeIgnoreContext().
        tempMap.forEach((key, value) -> {
            if (dimensionNumbers.contains(key)) {
                tempFilter.add(new DimensionFilterItem(key, new ArrayList<>(value)));
            } else if (!skipMissingDim) {
                throw new RuleException(String.format(ResManager.loadKDString("维度“%s”不存在。", "ScopeInfo_10", "epm-epbs-business"), key));
            }
        });

        // Returns a new instance built from fresh filter items, leaving this scope's filters as
        // they were.
        return new ScopeInfo(this.getModelId(), this.getBizmodelId(), tempFilter);
    }


    /**
     * 从当前filter中排除anys中的成员。
     *
     * @param anys dim,mem
     * @return
     */
    public ScopeInfo except(Object... anys) {
        // Unlike scope, except edits this instance's filters and returns this. For example, own
        // Account:[a,b,c] with Account@b excepted leaves Account:[a,c] in place.
        Map<String, Set<String>> exceptMap = new HashMap<>(16);
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            merge((Object[]) anys[0], exceptMap);
        } else {
            merge(anys, exceptMap);
        }
        Iterator<Map.Entry<String, Set<String>>> iterator = exceptMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Set<String>> filter = iterator.next();
            DimensionFilterItem inFilter = null;
            Set<String> src = new HashSet<>(filter.getValue());
            // Only the first own filter with a matching name is reduced.
            for(DimensionFilterItem in: this.getFilters()){
                if(!in.getName().equals(filter.getKey())){
                    continue;
                }
                inFilter = in;
                Set<String> tar = new HashSet<>(in.getValues());
                tar.removeAll(src);
                inFilter.setValues(new ArrayList<>(tar));
                in.setValues(new ArrayList<>(tar));
                break;
            }
            // For a dimension with no own filter, the new filter holds every stored member of the
            // business model minus the excluded ones. For example, stored {a,b,c} except b gives a
            // and c in no fixed order; members with another storage type are left out.
            if(inFilter == null){
                //当前filter中没有该维度时，用全部存储成员减去排除成员生成
                Set<MemberBean> allDimMembers = EpbsModelCacheHelper.get(this.getModelId()).getBizModelAllDimMembers(
                        this.getBizmodelId(),filter.getKey());
                Set<String> allDimMemberNumbers = allDimMembers.stream().filter(member -> MemberStorageTypeEnum.STORED.getValue().equals(member.getStorageType()))
                        .map(BaseBean::getNumber).collect(Collectors.toSet());
                Collection<String> inFilterMembers = CollectionUtils.subtract(allDimMemberNumbers,src);
                DimensionFilterItem item = new DimensionFilterItem(filter.getKey(),new ArrayList(inFilterMembers));
                // Adding here needs a modifiable filters collection.
                filters.add(item);
            }
        }

        return this;
    }

    /**
     * Accepts null, which is skipped, as well as ScopeInfo, ScriptMember, a List whose elements
     * are cast to ScriptMember, and RelationDimensionFilterItem. Any other type raises
     * RuleException.
     */
    private void merge(Object[] anys, Map<String, Set<String>> tempMap) {
        for (Object any : anys) {
            if (any == null) {
                continue;
            } else if (any instanceof ScopeInfo) {
                mergeWithScopeInfo(tempMap, (ScopeInfo) any);
            } else if (any instanceof ScriptMember) {
                mergeWithScriptMember(tempMap, (ScriptMember) any);
            } else if (any instanceof List) {
                ((List<ScriptMember>) any).stream().forEach(item -> {
                    mergeWithScriptMember(tempMap, item);
                });
            } else if (any instanceof RelationDimensionFilterItem) {
                // Relation items add nothing to tempMap; they are only accepted when this is a
                // RelationScopeInfo.
                mergeWithRelationScopeInfo((RelationDimensionFilterItem) any);
            } else {
                throw new RuleException(
                        String.format(ResManager.loadKDString(
                                "SCOPE函数的参数格式不正确，请检查输入参数是否满足要求。", "ScopeInfo_5", "epm-epbs-business"),
                                (any == null ? null : any.getClass())));
            }
        }
    }

    protected void mergeWithRelationScopeInfo(RelationDimensionFilterItem any) {
        // Returns without effect for RelationScopeInfo instances, including subclasses; for any
        // other instance the argument is rejected.
        if (this instanceof RelationScopeInfo) {
            return;
        }
        throw new RuleException(String.format(ResManager.loadKDString(
                "SCOPE函数的参数格式不正确，请检查输入参数是否满足要求。", "ScopeInfo_5", "epm-epbs-business"),
                (any == null ? null : any.getClass())));
    }

    /**
     * 将传入的ScopeInfo中的过滤信息合并到临时的filter中。
     *
     * @param tempMap
     * @param scopeInfo
     */
    private void mergeWithScopeInfo(Map<String, Set<String>> tempMap, ScopeInfo scopeInfo) {
        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
            List<String> values = filter.getValues();
            String dimName = filter.getName();
            // Values are unioned into one set per dimension name, so duplicates across scopes
            // collapse.
            tempMap.putIfAbsent(dimName, new HashSet<>());
            tempMap.get(dimName).addAll(values);
        }
    }

    private static void mergeWithScriptMember(Map<String, Set<String>> tempMap, ScriptMember scriptMember) {
        // Keys by the dimension's number, so a filter named by the dimension's short number would
        // sit under a separate key.
        String dimName = scriptMember.getDimension().getNumber();
        tempMap.putIfAbsent(dimName, new HashSet<>());
        tempMap.get(dimName).add(scriptMember.getNumber());
    }

    /**
     *  静态构建
     * @param scopeInfo
     * @return
     */
    public static ScopeInfo create(Object... scopeInfo) {
        // Starts from an empty scope whose ids are still 0, and scope() passes those ids to the
        // model cache.
        return new ScopeInfo().scope(scopeInfo);
    }

    /**
     * 只处理filter的累加 合并
     *
     * @return
     */
    public ScopeInfo mergeReduce(ScopeInfo... infos) {
        // Each given scope adds only dimensions this one lacks; for a shared dimension this
        // scope's values are kept. Changes this instance and returns it.
        for (ScopeInfo s : infos) {
            this.mergeReduceFilter(this, s);
        }
        return this;
    }

   private void mergeReduceFilter(ScopeInfo scope1,ScopeInfo scope2){
       Collection<DimensionFilterItem> filters1 = scope1.getFilters();
       Collection<DimensionFilterItem> filters2 = scope2.getFilters();
       //a的范围是小的（Scope或者默认），把b中a没有的维度并到a里面
       Set<String> dimNames = new HashSet<>(filters1.size());
       // Names are collected once before the loop, so two filters in scope2 sharing a new name are
       // both added.
       filters1.forEach(f -> dimNames.add(f.getName()));
       filters2.forEach(f -> {
           if (!dimNames.contains(f.getName())) {
               filters1.add(new DimensionFilterItem(f.getName(), f.getValues()));
           }
       });
   }

    protected List<RelationDimensionFilterItem> transform2RelationFilters(Collection<DimensionFilterItem> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>();
        }
        // Keyed by name, so only the last filter per dimension survives, and the HashMap does not
        // keep the original order.
        Map<String, List<String>> scopeMap = new HashMap<>(filters.size());
        for (DimensionFilterItem filter : filters) {
            scopeMap.put(filter.getName(), filter.getValues());
        }
        List<RelationDimensionFilterItem> relationDimensionFilterItems = new ArrayList<>();

        // Every filter becomes an IN condition.
        scopeMap.forEach((k, v) -> relationDimensionFilterItems.add(new RelationDimensionFilterItem(k, FieldConditionEnum.IN, v)));
        return relationDimensionFilterItems;
    }

    public boolean isInclude() {
        return isInclude;
    }

    /**
     * 将出入的@表达式结果为集合形式
     * @param modelId
     * @param expression
     */
    public void parserScopeExpr(long modelId, String expression) {
        Map<String, Map<String, String>> map = parseDimStr(modelId, expression);
        //解析的维度集合交由scope处理
        map.get("dim").forEach((key, val) -> getFilters().add(new DimensionFilterItem(key, Collections.singletonList(val))));
    }

    /**
     * 解析需要取的字段，分为两类->dim/not_dim
     * @param modelId
     * @param expression
     * @return
     */
    public Map<String, Map<String, String>> parseDimStr(long modelId, String expression) {
        Map<String, Map<String, String>> type2Condition = new HashMap<>();
        type2Condition.put("dim", new HashMap<>());
        type2Condition.put("not_dim", new HashMap<>());
        Map<String, String> shortNums = EpbsModelCacheHelper.get(modelId).getShortDimNum2DimNum();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(getBizmodelId());
        // A blank expression returns both maps empty.
        if (!StringUtils.isNotBlank(expression)) {
            return type2Condition;
        }

        Map<String, String> dimMap = new HashMap<>(4);
        Map<String, String> notDimMap = new HashMap<>(4);

        // For example, cube(x,'A@a,B@b') takes the text after the first comma, then the part
        // between its first two single quotes, giving A@a,B@b.
        if (expression.startsWith("cube(")) {
            expression = org.apache.commons.lang3.StringUtils.substringBetween(expression.split(",", 2)[1], "'");
        }

        // v('A@a') becomes A@a the same way; this check also runs on the result of cube
        // unwrapping.
        if (expression.startsWith("v(")) {
            expression = org.apache.commons.lang3.StringUtils.substringBetween(expression, "'");
        }

        // Pairs are split on every comma, so a member number cannot contain a comma; only the
        // first @ separates dimension from member.
        String[] dims = expression.split(",");
        for (String temp : dims) {
            String[] split = temp.split("@", 2);
            if (split.length < 2) {
                throw new RuleException(String.format(ResManager.loadKDString(
                        "维度成员“%s”格式错误，格式为维度@成员。", "ScopeInfo_17", "epm-epbs-business"), temp));
            }
            // 长编码或者短编码
            String dim = split[0].trim();
            String mem = split[1].trim();
            String key = null;
            // A full dimension number, which is a value of the short-to-full map, is used as is. A
            // short number is translated, so dimMap is always keyed by full numbers.
            if (shortNums.containsValue(dim)) {
                key = dim;
            }else if (shortNums.containsKey(dim)) {
                key = shortNums.get(dim);
            }
            if (key != null) {
                List<MemberBean> memberCollection = bizModelBean.getBizModelDim(key).getMembers();
                MemberBean memberBean = null;
                // The member number must match exactly one of the business-model dimension's
                // members.
                for(MemberBean v: memberCollection){
                    if(mem.equals(v.getNumber())){
                        memberBean = v;
                        break;
                    }
                }
                //校验成员编码
                if(memberBean == null){
                    throw new RuleException(String.format(ResManager.loadKDString(
                            "当前模型“%1$s”中没有包含成员编码“%2$s”。", "ScopeInfo_16", "epm-epbs-business"), bizModelBean.getNumber(), mem));
                }
                // A repeated dimension keeps the last member given.
                dimMap.put(key, mem);
            } else {
                // Unrecognised names go to parseNotDimField, which does nothing here, so they are
                // dropped unless a subclass records them.
                parseNotDimField(dim, mem, notDimMap,bizModelBean);
            }
        }
        type2Condition.get("dim").putAll(dimMap);
        type2Condition.get("not_dim").putAll(notDimMap);
        return type2Condition;
    }

    /**
     * 非维度字段的解析，如果场景不同，子类可重写此方法。取决于 dim 非dim 的处理方式
     * @param dim
     * @param mem
     * @param notDimMap
     * @param bizModelBean
     */
    protected void parseNotDimField(String dim, String mem, Map<String, String> notDimMap, BizModelBean bizModelBean) {
    }

    /***
     * 对应的公式使用「JOIN」后如果不重写此方法 ，直接抛错
     * @param anys
     * @return
     */
    public ScopeInfo join(Object... anys) {
        throw new RuleException(ResManager.loadKDString("使用JOIN函数关联查询范围时，要求SCOPE函数和JOIN函数的数据模型均是关系模型。", "ScopeInfo_14",
                "epm-epbs-business"));
    }

    public EPDMFilter outputEpdmFilter(){
        Map<String, Map<String, List<Object>>> filterMap = getFilterMap();
        EPDMFilter epdmFilter = null;
        // Each dimension's filter is ANDed with the next, and a scope without filters returns
        // null. Iteration follows HashMap order, which can change the AND order but not its
        // result.
        for(Map.Entry<String, Map<String, List<Object>>> e :filterMap.entrySet()){
            EPDMFilter tempFilter = getEpdmFilter(e);
            epdmFilter = epdmFilter == null ? tempFilter:epdmFilter.and(tempFilter);
        }
        return epdmFilter;
    }

    @NotNull
    protected Map<String, Map<String, List<Object>>> getFilterMap() {
        Map<String, Map<String, List<Object>>> filterMap = new HashMap<>();
        List<RelationDimensionFilterItem> relationDimensionFilterItems = transform2RelationFilters(getFilters());
        for(RelationDimensionFilterItem relationFilter:relationDimensionFilterItems){
            // Groups values by dimension and then by condition text; from the base transform every
            // group is "in".
            filterMap.computeIfAbsent(relationFilter.getName(),k-> new HashMap<>()).computeIfAbsent(relationFilter.getCondition(),k->new ArrayList<>()).addAll(relationFilter.getValues());
        }
        return filterMap;
    }

    public RuleComputeVO outputRuleComputeVO(){
        return new RuleComputeVO();
    }

    @Nullable
    public EPDMFilter getEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
            EPDMFilter tempFilter = null;
            for(Map.Entry<String, List<Object>> entry:v.entrySet()){
                String condition = entry.getKey();
                List<Object> value = new ArrayList<>(entry.getValue());
                // IN and = values each form one IN filter per condition entry, and entries for
                // different conditions are ORed.
                if(FieldConditionEnum.IN.getCondition().equals(condition) || FieldConditionEnum.EQUAL.getCondition().equals(condition)){
                    condition = FieldConditionEnum.IN.getCondition();
                    tempFilter = tempFilter == null ? new EPDMFilter(k,condition,value):tempFilter.or(new EPDMFilter(k,condition,value));
                }else{
                    // 其它条件按单个值分别生成后取或
                    for(Object item : value){
                        // For example, > with [5,9] gives (k > 5) OR (k > 9).
                        tempFilter = tempFilter == null ? new EPDMFilter(k,condition,item):tempFilter.or(new EPDMFilter(k,condition,item));
                    }
                }
              }
        return tempFilter;
    }

    /** Null when the scope has no filters, i.e. it does not restrict. */
    public QFilter getQFilter(){
        EPDMFilter epdmFilter = outputEpdmFilter();
        return epdmFilter == null ? null : epdmFilter.toQFilter(false);
    }
}
