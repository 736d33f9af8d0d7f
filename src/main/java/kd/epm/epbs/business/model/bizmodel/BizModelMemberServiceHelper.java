/*
 * Decides, for one business model of a model, whether a combination of dimension members (keyed by
 * dimension number) must be treated as dynamically calculated, and which member data type the
 * combination carries. The constructors resolve the business model from the model cache, and init
 * precomputes a set of exempt members for consolidation domains. For multi, non-extended models,
 * isDynamicCalcMember first consults getMemberDataType and only then scans measures and normal
 * dimensions. Both data-type lookups walk the business model's dimension priority list and return
 * the first member data type that is not DEFAULT.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

public class BizModelMemberServiceHelper {


    /**
     * Taken from the cached model in init; getMemberDataTypeById uses it to fetch the member cache
     * of each dimension.
     */
    private long modelId;
    private EpbsModelCache modelCache;

    private BizModelBean bizModel;

    /**
     * The model cache is loaded first because init needs it both to find the business model and,
     * later, to resolve dimensions.
     */
    public BizModelMemberServiceHelper(long modelId, long bizModelId) {
        modelCache = EpbsModelCacheHelper.get(modelId);
        init(modelCache, modelCache.getBizModelById(bizModelId));
    }

    public BizModelMemberServiceHelper(long modelId, String bizModel) {
        modelCache = EpbsModelCacheHelper.get(modelId);
        init(modelCache, modelCache.getBizModelByNum(bizModel));
    }

    /**
     * Leaf members under CRPT of the Process dimension. It stays null outside consolidation
     * domains, or when that dimension or member is absent, and then no member is exempted in
     * isDynamicCalcMember.
     */
    Set<MemberBean> processMemberSet = null;

    /**
     * Called only from the constructors, and every query method reads the bizModel and modelCache
     * it sets.
     */
    private void init(EpbsModelCache modelCache, BizModelBean bizModel) {
        this.modelId = modelCache.getModel().getId();
        this.modelCache = modelCache;
        this.bizModel = bizModel;
        // 合并体系下，CRPT 的叶子成员不按动态计算成员处理
        if (bizModel.getDomainBean().isConsolidation()) {
            // Only a dimension with the Process number whose type really is Process counts; the
            // leaves are then matched by MemberBean equality in the hash set.
            IBizModelDim bizModelDim = bizModel.getBizModelDim(DefaultDimensionEnum.Process.getNumber());
            if (bizModelDim != null && bizModelDim.getDimType() == DimTypeEnum.Process) {
                MemberBean member = bizModelDim.getMember(ProcessPreMemberEnum.CRPT.getNumber());
                if (member != null) {
                    processMemberSet = new HashSet<>(member.getAllChildrenOnlyLeaf());
                }

            }
        }
    }


    /**
     * 是否动态计算成员
     */
    public DimMember isDynamicCalcMember(Map<String, String> memberMap) {
        // Used when no single field is being edited, so the result depends only on the entries of
        // memberMap.
        return isDynamicCalcMember(memberMap, null);
    }

    /**
     * 是否动态计算成员
     */
    public DimMember isDynamicCalcMember(Map<String, String> memberMap, String editField) {

        // For multi, non-extended models the member data type decides first: unless it is a
        // dynamic-calculation type, the combination is never dynamic and no member scan happens.
        // This call throws when a priority dimension is missing from memberMap.
        if (bizModel.isMultiAndNotExtModel()) {
            MemberDataType memberDataType = getMemberDataType(memberMap);
            if (!memberDataType.getMemberDataTypeEnum().isDyCalc()) {
                return null;
            }
        }

        //如果字段本身是度量，且是存储字段，那么允许存储
        IBizModelDim editFieldBean = bizModel.getBizModelDim(editField);
        if (editFieldBean != null && editFieldBean.getMdDimType() == MDDimTypeEnum.MEASURE
                && BizModelStorageTypeEnum.STORED == editFieldBean.getBizModelStorageType()) {
            return null;
        }

        // allMetricIsStored starts true only for extended multi models, so for other models the
        // shortcut below never returns null. Example: an extended model with map {stored measure
        // M, dimension D with dynamic member X} ends with hasMetric and allMetricIsStored both
        // true, so the result is null. If M were dynamic calc, DimMember(D, X) would be returned.
        boolean hasMetric = false;
        boolean allMetricIsStored = bizModel.isExtMultiModel();
        DimMember dimMember = null;
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            IBizModelDim bizModelDimBean = bizModel.getBizModelDim(entry.getKey());
            if (bizModelDimBean == null) {
                continue;
            }
            if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                hasMetric = true;
                if (BizModelStorageTypeEnum.DYNAMIC_CALC == bizModelDimBean.getBizModelStorageType()) {
                    //有一个度量是动态计算 就整体对外提供动态计算
                    allMetricIsStored = false;
                }
            } else if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.NORMAL
                    && bizModelDimBean.getBizModelStorageType() != BizModelStorageTypeEnum.STORED) {
                //normal维度不是存储的，就意味着存在动态计算的可能性
                MemberBean memberBean = bizModelDimBean.getMember(entry.getValue());
                // Members in the CRPT leaf set are skipped even when they are not stored. When
                // several dimensions hold non-stored members, the last one met in map iteration
                // order is returned.
                if (memberBean != null && (processMemberSet == null || !processMemberSet.contains(memberBean))) {
                    if (!MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
                        //如果成员是动态计算，那么这里必然是动态计算，因为前面分析过任意非存储 就会存在动态计算的可能性
                        DimensionBean dimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                        dimMember = new DimMember(dimension, memberBean);
                    }
                }
            }
        }
        // 如果所有度量存储都是存储，那么返回null
        if (hasMetric && allMetricIsStored) {
            return null;
        } else {
            // 度量是动态计算，仍需要进一步判断
            return dimMember;
        }


    }

    /**
     * The walk stops at the first member whose data type is not DEFAULT, so later dimensions need
     * not be present. Example: with priority [A, B], a non-default type on A's member is returned
     * without looking at B. If A's member is DEFAULT and B is absent from the map, a
     * KDBizException naming B is thrown.
     */
    public MemberDataType getMemberDataType(Map<String, String> memberMap) {
        List<String> dimPriorityList = bizModel.getDimPriorityList();

        for (String dimId : dimPriorityList) {
            DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
            String memberNumber = memberMap.get(dimension.getNumber());
            if (memberNumber != null) {
                IBizModelDim bizModelDimBean = bizModel.getBizModelDim(dimension.getId());
                // A dimension that is not on the business model, or an unknown member number,
                // simply moves on to the next priority dimension.
                if (bizModelDimBean != null) {
                    //如果成员为空，这里不需要抛异常，在后续会有抛出
                    MemberBean memberBean = bizModelDimBean.getMember(memberNumber);
                    if (memberBean != null) {
                        MemberDataTypeEnum memberDataTypeEnum = MemberDataTypeEnum.getByCode(memberBean.getDataType());
                        if (memberDataTypeEnum != MemberDataTypeEnum.DEFAULT) {
                            MemberDataType memberDataType = new MemberDataType(memberDataTypeEnum);
                            memberDataType.setEnumId(memberBean.getEnumId());
                            return memberDataType;
                        }
                    }

                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("缺少“%s”维度，请传所有设置了数据类型优先级的维度。", "BizModelMemberServiceHelper_1", "epm-epbs-business", new Object[0]), dimension.getNameString()));
            }
        }
        // Reached when no priority dimension supplied a non-default type, which includes an empty
        // priority list.
        return new MemberDataType(MemberDataTypeEnum.DEFAULT);
    }

    /**
     * Same walk as getMemberDataType, but memberMap holds member ids, which are resolved through
     * each dimension's member cache instead of by number.
     */
    public MemberDataType getMemberDataTypeById(Map<String, Object> memberMap) {
        List<String> dimPriorityList = bizModel.getDimPriorityList();

        for (String dimId : dimPriorityList) {
            DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
            Object memberId = memberMap.get(dimension.getNumber());
            // A value that is not a valid long is treated like a missing dimension and raises the
            // same error.
            if (memberId != null && LongUtil.isvalidLong(memberId.toString())) {
                IBizModelDim bizModelDimBean = bizModel.getBizModelDim(dimension.getId());
                if (bizModelDimBean != null) {
                    //如果成员为空，这里不需要抛异常，在后续会有抛出
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimension.getId());
                    MemberBean memberBean = epbsMemberCache.getMember(IDUtils.toLong(memberId.toString()));

                    if (memberBean != null) {
                        MemberDataTypeEnum memberDataTypeEnum = MemberDataTypeEnum.getByCode(memberBean.getDataType());
                        if (memberDataTypeEnum != MemberDataTypeEnum.DEFAULT) {
                            MemberDataType memberDataType = new MemberDataType(memberDataTypeEnum);
                            memberDataType.setEnumId(memberBean.getEnumId());
                            return memberDataType;
                        }
                    }

                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("缺少“%s”维度，请传所有设置了数据类型优先级的维度。", "BizModelMemberServiceHelper_1", "epm-epbs-business", new Object[0]), dimension.getNameString()));
            }
        }
        return new MemberDataType(MemberDataTypeEnum.DEFAULT);
    }

}
