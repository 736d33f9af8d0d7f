/*
 * Builds and keeps in step the cube schema and members of a business model in the multidimensional
 * database. initBizModelOLAPBase creates the cube if it is missing and compares the cube's
 * dimensions and measures with the model's dimension collection. It drops entries that are no
 * longer configured or whose type changed, creates the missing ones, writes aggregation blacklist
 * rules and then pushes members. updateOLAPBase refreshes one dimension in every enabled model, in
 * full or in delta mode; delta mode widens the changed members to their parents and rebuilds only
 * their aggregation factors. The drop methods remove members from cubes.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.OlapUtils;
import kd.epm.epbs.business.relation.RdMetaServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.OlapDataTypesConstant;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * Stateless static helper; the logger is the only shared field, and each call reads its model
 * state from the build-model cache.
 */
public class BizModelInitHelper {
	/**
	 * Records dimension-drop failures, swallowed relation-model sync errors and the mode and
	 * timing of every member sync.
	 */
	protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelInitHelper.class);
    /**
     * Does nothing unless the model is multidimensional. The order of steps matters: measure names
     * are taken out of the dimension set before any drop decision, drops happen before creates,
     * and members are synced only after the schema exists.
     */
    public static void initBizModelOLAPBase(BizModelContext context, EpbsModelCache modelCache) {
        long modelId = modelCache.getModel().getId();
        BizModelBean bizModel = context.getBizModelBean();
        if (bizModel.isMultiModel()) {
            String cube = bizModel.getCube();
            boolean isNewCube = false;
            // isNewCube is remembered so that partitions are added only to a cube created in this
            // call.
            if (!OlapServiceHelper.isExistCube(cube,modelId)) {
                OlapServiceHelper.createCubeSchemes(bizModel,modelId);
                isNewCube = true;
            }
            if (bizModel.isExtMultiModel()){
                Tuple<Integer, Integer, Integer> olapServerVersion = OlapServiceHelper.getOlapServerVersion(modelCache.getModel().getId(), cube);
                // Rejects servers older than 9.25: 8.x, or 9.24 with p1=9 and p2=24, throws, while
                // 9.25 and 10.0 pass. The check runs after cube creation, so a cube created above
                // stays in place when this throws.
                if (olapServerVersion.p1<9||(olapServerVersion.p1==9&&olapServerVersion.p2<25)){
                    throw new KDBizException(ResManager.loadKDString("请将多维数据库版本升级到9.25以上。", "OlapServiceHelper_12", "epm-epbs-business", new Object[0]));
                }
            }
            /*获取维度，该处包含指标和其他*/
            Set<String> dimensions = Arrays.stream(OlapServiceHelper.getDimensionOrMeasures(modelId, cube)).collect(Collectors.toSet());
            // The server list may contain an empty name; removing it keeps the empty name out of
            // the drop pass below.
            dimensions.remove("");
            // MDD cubes always need the money measure, so it is created when the cube lacks it.
            if (bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD &&
                    !dimensions.contains(FacTabFieldDefEnum.FIELD_MONEY.getField())) {
                //创建金额字段
                OlapServiceHelper.createMeasureSchemes(cube, modelId, null, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
            }
            // Name of the source measure paired with the money field, built with the same rule
            // used for every measure further down.
            String srcMeasureName = FacTabFieldDefEnum.getSourceMeasureName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // srcMeasureType is non-null only when the ubyte type constant exists and the server
            // compares at or above 10.14.0. A null value turns off every source-measure creation
            // in this method.
            OlapDataTypes srcMeasureType = OlapDataTypesConstant.ubyteEnum!=null  && OlapServiceHelper.compareVersion(modelId,cube,"10.14.0")>=0?OlapDataTypesConstant.ubyteEnum:null;
            if(srcMeasureType!=null){
                if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD &&
                        !dimensions.contains(srcMeasureName)){
                    OlapServiceHelper.createMeasureSchemes(cube,modelId,srcMeasureType,srcMeasureName,null);
                }
            }
            // For MDD this set holds the fixed money measure, plus its source measure when
            // supported. For MDDX it is replaced by the cube's actual measures. For other source
            // types it stays empty.
            Set<String> measures = new HashSet<>(10);  //多维库中指标集合
            /*扩展多维模型：创建关联指标维*/
            if(bizModel.isExtMultiModel() && bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD ){
                // The relation metric dimension is created when it is absent. When present it is
                // taken out of the dimension set, so the removeIf pass below can never drop it.
                if(!dimensions.contains(bizModel.getRelationMetricDim().getNumber())){
                    OlapServiceHelper.createDimensionSchemes(bizModel,bizModel.getRelationMetricDim(),modelCache);
                }else {
                    dimensions.remove(bizModel.getRelationMetricDim().getNumber());
                }
            }
            if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD ){
                measures.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if(srcMeasureType!=null ){
                    measures.add(srcMeasureName);
                }
            } else if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX) {
                measures = OlapServiceHelper.getCubeMeasures(modelId, cube);
            }

            /*剔除指标*/
            dimensions.removeAll(measures);
            // After the measures are removed, dimensions holds only the non-measure names that
            // currently exist in the cube.
            Collection<IBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
            // Configured names are split by type: dimNumbers decides which cube dimensions
            // survive, and measureNumbers decides which MDDX measures survive.
            List<String> dimNumbers = dimCollection.stream().filter(o -> o.getMdDimType()!=MDDimTypeEnum.MEASURE).map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            List<String> measureNumbers = dimCollection.stream().filter(o -> o.getMdDimType()==MDDimTypeEnum.MEASURE).map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            Map<String, BizModelFieldBean> historyEnableFieldMap = context.getHistoryEnableFieldMap();


            //主指标保留时，其源指标（*__src）一并保留
            if (bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX) {
                // A source measure that is not configured itself is kept when stripping its suffix
                // yields a configured measure. For example, if X is configured, then X plus the
                // suffix is added to measureNumbers, so the drop loop leaves it alone.
                for (String m : measures) {
                    if(FacTabFieldDefEnum.isSourceMeasure(m)&&!measureNumbers.contains(m)){
                        String mainMeasure = m.substring(0,m.length()-FacTabFieldDefEnum.SOURCE_MEASURE_SUFFIX.length());
                        if(measureNumbers.contains(mainMeasure)){
                            measureNumbers.add(m);
                        }
                    }
                }
            }

            // 删除原有维度
            dimensions.removeIf(dimension -> {
                // A dimension is kept only while it is still configured and isNeedDrop reports no
                // type conflict. Any other name is dropped and also removed from the set, and that
                // removal makes the create loop below rebuild it with its new type. A failed drop
                // is only logged, and the name is still treated as dropped.
                BizModelFieldBean oldFieldBean = historyEnableFieldMap.get(dimension);
                IBizModelDim newFieldBean = bizModel.getBizModelDim(dimension);
                if ((dimNumbers.contains(dimension) &&!isNeedDrop(newFieldBean, oldFieldBean))) {
                    //需要变动或者不需要变动，不删除
                    return false;
                }
                //需要删除
                try {
                    OlapServiceHelper.dropDimensionSchemes(dimension, cube, modelId);
                } catch (Exception e) {
                    logger.error("drop dimension error",e);
                }
                return true;
            });

            // 指标
            if (bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX) {
                // For MDDX, every cube measure not in measureNumbers, including unwanted source
                // measures, is dropped.
                for (String measure : measures ){
                    if(measureNumbers.contains(measure)) {
                    } else {
                        OlapServiceHelper.dropMeasureSchemes(measure, cube, modelId);
                    }
                }
            }

            // Each non-measure dimension missing from the surviving set is created, which covers
            // both new dimensions and ones just dropped for a type change. Measures are handled
            // only for MDDX: they are created when absent and modified otherwise, with the calc
            // mode "all" for dynamic-calc metrics and "none" otherwise. A missing source measure
            // is added when the server supports it.
            for (IBizModelDim bizModelDimBean : dimCollection) {
                MDDimTypeEnum mdDimType = bizModelDimBean.getMdDimType();
                if (mdDimType != MDDimTypeEnum.MEASURE) {
                    if (!dimensions.contains(bizModelDimBean.getNumber())) {
                        OlapServiceHelper.createDimensionSchemes(bizModel,bizModelDimBean,modelCache);
                    }
                } else {
                    if(bizModel.getDataSourceTypeEnum()==DataSourceTypeEnum.MDDX){
                        if(!measures.contains(bizModelDimBean.getNumber())) {
                            OlapServiceHelper.createMeasureSchemes(cube, modelId, bizModelDimBean.getOlapDataType(), bizModelDimBean.getNumber(), bizModelDimBean.isDynamicCalcMetric()?"all":"none");
                        } else {
                            OlapServiceHelper.modifyMeasureSchemes(cube, modelId, bizModelDimBean.getOlapDataType(), bizModelDimBean.getNumber(), bizModelDimBean.isDynamicCalcMetric()?"all":"none");
                        }
                        if(srcMeasureType!=null){
                            String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(bizModelDimBean.getNumber());
                            if(!measures.contains(srcMeasure)){
                                OlapServiceHelper.createMeasureSchemes(cube,modelId,srcMeasureType,srcMeasure,"none");
                            }
                        }
                    }
                }
            }
            // 新cube才需要加区域信息
            if (isNewCube) {
                // Partitions are written only once, when the cube was first created in this call.
                OlapServiceHelper.addPartitions(bizModel);
            }
            // 聚合黑名单规则
            initAggShieldRuleBlackList(bizModel, modelCache);

            /*同步成员*/
            if(bizModel.isExtMultiModel() && bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD ){
                // Relation metric members are synced first. Any cube member not in the model's
                // member list is then dropped, except the member named like the dimension itself,
                // which is excluded from dropMembers.
                RelationMetricDim relationMetricDim = bizModel.getRelationMetricDim();
                syncDimMembers(bizModel.getRelationMetricDim(), modelId, bizModel);
                /*删除逻辑删除的成员*/
                Set<String> memberNumbers = relationMetricDim.getMembers().stream().map(BaseBean::getNumber).collect(Collectors.toSet());
                Set<String> dropMembers = Arrays.stream(OlapServiceHelper.getMembers(modelId, cube, relationMetricDim.getNumber())).filter(o -> !memberNumbers.contains(o)).collect(Collectors.toSet());
                dropMembers.remove(bizModel.getRelationMetricDim().getNumber());
                OlapServiceHelper.batchDropDimensionMembers(cube, relationMetricDim.getNumber(),dropMembers,modelId);
            }


            // Every configured dimension, including measures, is synced in full mode, since the
            // changed-number set is null.
            for (IBizModelDim bizModelDimBean : dimCollection) {
                syncDimMembers(bizModelDimBean, modelId, bizModel);
            }
        }

    }

    /**
     * 是否需要删除重新建立
     */
    protected static boolean isNeedDrop(IBizModelDim newFieldBean, IBizModelDim oldFieldBean) {
        // A field with no history is new, so there is nothing to rebuild. A change of dimension
        // type forces a rebuild. A change of data type forces one too, unless both the old and the
        // new type report isDecimal. Equal types never force a rebuild.
        if (oldFieldBean == null) {
            return false;
        }
        if (newFieldBean.getMdDimType()!=oldFieldBean.getMdDimType()) {
            return true;
        }
        if (newFieldBean.getDataType()!=oldFieldBean.getDataType()) {
            if(newFieldBean.getDataType().isDecimal()&&oldFieldBean.getDataType().isDecimal()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }



    /**
     * Writes aggregation blacklist rules in up to two passes. For consolidation domains, each
     * Process dimension gets the consolidation entity dimensions as its list; dimList is shared
     * across iterations, so removals accumulate. The model-type branch then writes either priority
     * rules or the relation metric rule.
     */
    private static void initAggShieldRuleBlackList(BizModelBean bizModel, EpbsModelCache modelCache) {
        Collection<IBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
        Long modelId = modelCache.getModel().getId();

        BizModelDomainBean bizModelDomain = modelCache.getBizModelDomainById(bizModel.getBizModelDomainId());
        if (bizModelDomain.isConsolidation()) {
            List<String> dimList = dimCollection.stream().filter(IBizModelDim::isConsolidationEntityDim).map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            for (IBizModelDim bizModelDimBean : dimCollection) {
                DimTypeEnum dimType = bizModelDimBean.getDimType();
                if (dimType == DimTypeEnum.Process) {
                    dimList.remove(bizModelDimBean.getNumber());
                    if (!dimList.isEmpty()) {
                        OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), bizModelDimBean.getNumber(), dimList);
                    }
                }
            }
        }
        /*处理维度优先级*/
        if(bizModel.isMultiAndNotExtModel()){
            // Each dimension in priority order gets a rule listing the model's other dimensions
            // that are not earlier in the order. With order [A,B] and dimensions A, B and C, A
            // gets [B,C] and B gets [C].
            List<String> dimPriorityList = bizModel.getDimPriorityList();
            if (dimPriorityList!=null) {
                List<String> beforeDimList = new ArrayList<>(10);
                for (String dimId : dimPriorityList) {
                    // Priority entries are id strings parsed with Long.parseLong, so a non-numeric
                    // entry throws NumberFormatException.
                    DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
                    List<String> dimList = new ArrayList<>(10);
                    for (IBizModelDim bizModelDimBean : dimCollection) {
                        DimensionBean currentDimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                        if(dimension!=currentDimension) {
                            if(!beforeDimList.contains(currentDimension.getNumber())) {
                                dimList.add(currentDimension.getNumber());
                            }
                        }
                    }
                    OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), dimension.getNumber(), dimList);
                    beforeDimList.add(dimension.getNumber());
                }
            }
        }else if(bizModel.isExtMultiModel() && bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD ) {
            // Extended MDD models get a single rule on the relation metric dimension that lists
            // every NORMAL dimension.
            List<String> dimList = new ArrayList<>(10);
            for (IBizModelDim bizModelDimBean : dimCollection) {
                if(bizModelDimBean.getMdDimType()==MDDimTypeEnum.NORMAL) {
                    dimList.add(bizModelDimBean.getNumber());
                }
            }
            OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), RelationMetricDim.NUMBER, dimList);
        }
    }


    /**
     * 刷新维度和成员
     */
    public static void updateOLAPBase(long modelId, long dimId,long groupId) {
        // Full-refresh entry point; the null changed set selects full member sync for each matched
        // dimension.
        updateOLAPBase(modelId, dimId, groupId, null);
    }

    /**
     * 刷新维度和成员（增量模式）
     *
     * @param modelId 模型ID
     * @param dimId 维度ID
     * @param groupId 视图分组ID
     * @param changedMemberNumbers 变更成员编码集合，为null则退化为全量
     */
    public static void updateOLAPBase(long modelId, long dimId, long groupId, Set<String> changedMemberNumbers) {
        // Walks every business model in the cache, skipping disabled models and models with no
        // cube name.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        Collection<BizModelBean> bizModelCollection = modelCache.getBizModelCollection();
        for (BizModelBean bizModelBean : bizModelCollection) {
            if (!bizModelBean.isEnable()) {
                continue;
            }
            String cube = bizModelBean.getCube();
            if (StringUtils.isEmpty(cube)) {
                continue;
            }
            if (bizModelBean.isMultiModel()) {
                // A refresh never creates cubes or dimensions; a missing cube, or a missing
                // dimension below, is skipped.
                if (!OlapServiceHelper.isExistCube(cube, modelId)) {
                    continue;
                }
                List<IBizModelDim> dimCollection = bizModelBean.getBizModelDimCollection(dimId);
                for (IBizModelDim bizModelDim : dimCollection) {
                    if (!OlapServiceHelper.isExistDimension(cube, modelId, bizModelDim.getNumber())) {
                        continue;
                    }
                    List<Long> viewIds = bizModelDim.getViewIds();
                    if (!viewIds.isEmpty()) {
                        // Only the first view's group is compared with groupId. On a match the
                        // blacklist rules are rewritten before members are synced, and dimensions
                        // with no views are skipped.
                        if (modelCache.getViewById(viewIds.get(0)).getGroupId() == groupId) {
                            initAggShieldRuleBlackList(bizModelBean, modelCache);
                            syncDimMembers(bizModelDim, modelId, bizModelBean, changedMemberNumbers);
                        }
                    }
                }
            } else if (bizModelBean.isRelationModel()) {
                // Relation models sync their table structure instead. A KDBizException is only
                // logged, so the remaining models are still processed.
                try {
                    RdMetaServiceHelper.syncDimStruct(modelCache, bizModelBean, dimId, groupId);
                } catch (KDBizException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Full-mode overload, used by the initial build.
     */
    private static void syncDimMembers(IBizModelDim bizModelDimBean, long modelId, BizModelBean bizModel) {
        syncDimMembers(bizModelDimBean, modelId, bizModel, null);
    }

    /**
     * A null changed set pushes every member of the dimension. Otherwise only NORMAL dimensions
     * are touched: affected members are created, their storage type is corrected and their
     * aggregation factors are repaired, in that order. The finally block logs mode, cube,
     * dimension, count and elapsed time even on early return or on an exception.
     */
    private static void syncDimMembers(IBizModelDim bizModelDimBean, long modelId, BizModelBean bizModel, Set<String> changedMemberNumbers) {
        long start = System.currentTimeMillis();
        try {
            // 全量模式：changedMemberNumbers 为 null
            if (changedMemberNumbers == null) {
                OlapServiceHelper.batchCreateMembers(modelId, bizModel, bizModelDimBean);
                return;
            }
            // 增量模式
            if (bizModelDimBean.getMdDimType() != MDDimTypeEnum.NORMAL) {
                return;
            }
            List<MemberBean> allMembers = bizModelDimBean.getMembersNoCache();
            // The affected set is empty only when changedMemberNumbers is empty, because
            // expandToAffectedSet always keeps the changed numbers themselves.
            Set<String> affectedNumbers = expandToAffectedSet(changedMemberNumbers, allMembers);
            // 无增量数据，无需增量修复
            if (affectedNumbers.isEmpty()) {
                return;
            }

            // 获取 affected 成员列表
            List<MemberBean> affectedMembers = allMembers.stream()
                .filter(m -> affectedNumbers.contains(m.getNumber()))
                .collect(Collectors.toList());

            // 创建 affected 成员
            Set<String> memberNumbers = affectedMembers.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
            // Only numbers found in allMembers are created; a changed number that no longer exists
            // among the members is skipped here.
            OlapServiceHelper.batchCreateMembers(modelId, bizModel.getCube(), bizModelDimBean.getNumber(), memberNumbers);

            // 修复成员存储类型（仅 affected 成员）
            OlapServiceHelper.batchAlterMemberStorageType(bizModel, modelId, bizModelDimBean, affectedMembers);

            // updateAggFactor：仅对 affected 成员构建增量 map
            Map<String, List<AggFactorMetadataItem>> deltaMap = buildDeltaAggFactorMap(affectedNumbers, allMembers);
            OlapServiceHelper.batchRepairAggFactor(bizModel.getCube(), modelId, bizModelDimBean.getNumber(), deltaMap);
        } finally {
            logger.info(String.format("syncDimMembers [%s] cube=%s dim=%s members=%s cost=%dms",
                changedMemberNumbers == null ? "FULL" : "DELTA",
                bizModel.getCube(), bizModelDimBean.getNumber(),
                changedMemberNumbers == null ? "ALL" : String.valueOf(changedMemberNumbers.size()),
                System.currentTimeMillis() - start));
        }
    }

    /**
     * 扩展变更成员至受影响集合：变更成员自身 + 变更成员的父成员
     */
    static Set<String> expandToAffectedSet(Set<String> changedNumbers, List<MemberBean> allMembers) {
        // Adds only direct parents. With changed {B} and B's parent A, the result is {A,B}, and
        // A's own parent is not added. Changed numbers that are absent from allMembers stay in the
        // result.
        Set<String> affected = new HashSet<>(changedNumbers);
        for (MemberBean member : allMembers) {
            if (changedNumbers.contains(member.getNumber()) && member.getParent() != null) {
                affected.add(member.getParent().getNumber());
            }
        }
        return affected;
    }

    /**
     * 构建增量 aggFactor map：仅包含 affected 成员（包括变更成员自身及其父成员），值为增量子成员列表
     */
    static Map<String, List<AggFactorMetadataItem>> buildDeltaAggFactorMap(Set<String> affectedNumbers, List<MemberBean> allMembers) {
        // Keys are affected numbers that exist among the members, so a key exists even with no
        // children. Each child of an affected parent is listed once with its aggoprt parsed as an
        // integer, even when the child itself is not affected. With affected {A,B}, B under A and
        // C under B, the map is A:[B] and B:[C].
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(affectedNumbers.size());
        Set<String> allMemberNumberSet = allMembers.stream().map(BaseBean::getNumber).collect(Collectors.toSet());

        // 仅保留 affectedNumbers 内的父子关系
        Map<String, Set<String>> parentChildMap = new HashMap<>(16);
        for (MemberBean member : allMembers) {
            // 先确保 affected 成员的 key 存在（即使无子成员）
            if (affectedNumbers.contains(member.getNumber())) {
                map.computeIfAbsent(member.getNumber(), k -> new ArrayList<>(10));
            }
            if (member.getParent() != null) {
                String parentNumber = member.getParent().getNumber();
                // The parent must itself be a listed member, so a child that points at an unknown
                // parent adds no entry.
                if (affectedNumbers.contains(parentNumber) && allMemberNumberSet.contains(parentNumber)) {
                    Set<String> childSet = parentChildMap.computeIfAbsent(parentNumber, k -> new HashSet<>(16));
                    // childSet removes repeated member numbers, so a child that appears twice in
                    // allMembers gets only one factor. Integer.parseInt throws when aggoprt is not
                    // an integer string.
                    if (childSet.add(member.getNumber())) {
                        List<AggFactorMetadataItem> factors = map.computeIfAbsent(parentNumber, k -> new ArrayList<>(10));
                        factors.add(OlapUtils.createAggFactorMetadataItem(member.getNumber(), Integer.parseInt(member.getAggoprt())));
                    }
                }
            }
        }
        return map;
    }


    /**
     * 删除单个维度成员
     */
    public static void dropDimensionMember(long modelId, long bizmodelId, String dimNum, String memNum) {
        // An unknown business model id makes this a no-op.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
        if (bizModelBean != null) {
            String cubeName = bizModelBean.getCube();
            OlapServiceHelper.dropDimensionMember(cubeName, dimNum, memNum, modelId);
        }
    }

    /**
     * 批量删除维度成员
     */
    public static void batchDropDimensionMembers(long modelId, long dimensionId, Set<String> memberNumbers) {
        // For each business model, and for each of its dimensions bound to dimensionId, the
        // requested numbers still present in any of that dimension's views are kept back. With a
        // request of {X,Y} where Y still appears in a view, only X is dropped. The set is copied
        // for each dimension so that removals stay local to it.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId, dimensionId);
        Collection<BizModelBean> bizModelCollection = modelCache.getBizModelCollection();
        for (BizModelBean bizModelBean : bizModelCollection) {
            List<IBizModelDim> dimCollection = bizModelBean.getBizModelDimCollection(dimensionId);
            for (IBizModelDim bizModelDim : dimCollection) {
                Set<String> dropNumbers = new HashSet<>(memberNumbers);
                for (Long viewId : bizModelDim.getViewIds()) {
                    Map<String, List<MemberBean>> numberMemberMap = epbsMemberCache.getNumberMemberMap(viewId);
                    if (numberMemberMap != null) {
                        dropNumbers.removeAll(numberMemberMap.keySet());
                    }
                }
                batchDropDimensionMembers(modelCache, bizModelBean.getId(), bizModelDim.getNumber(), dropNumbers);
            }
        }
    }

    /**
     * Acts only on existing multidimensional models; the member collection may be empty when every
     * requested number is still in use.
     */
    private static void batchDropDimensionMembers(EpbsModelCache modelCache, long bizmodelId, String dimNum, Collection<String> members) {
        BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
        if (bizModelBean != null && bizModelBean.isMultiModel()) {
            String cubeName = bizModelBean.getCube();
            OlapServiceHelper.batchDropDimensionMembers(cubeName, dimNum, members, modelCache.getModel().getId());
        }
    }
}
