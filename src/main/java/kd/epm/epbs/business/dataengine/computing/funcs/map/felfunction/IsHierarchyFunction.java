/*
 * Evaluates ISHIERARCHY, which tests whether one member of a dimension falls within a chosen range
 * (B, C, D or H) of another member, possibly looked up in a different view. call(FelNode,
 * FelContext) puts the context in a thread-local. getModelId reads the model id from that context,
 * so call(Object[]) only gets a model id while that outer call is running on the same thread.
 * Malformed arguments throw IllegalArgumentException. A missing model id, unknown view, missing
 * member or any lookup exception is logged and yields FALSE. Otherwise the result comes from
 * checking member1's number against member2's range.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.business.computing.fel.parser.FelNode;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * ISHIERARCHY 函数实现类
 * 用于判断一个成员是否处于另一个成员的层级之下
 * <p>
 * 语法：ISHIERARCHY(维度编码, 视图编码1, 成员编码1, 视图编码2, 成员编码2, 层级关系)
 * </p>
 */
public class IsHierarchyFunction extends CommonFunction {

    private static final Log LOG = LogFactory.getLog(IsHierarchyFunction.class);

    /**
     * 上下文环境变量键：模型ID
     */
    public static final String MODEL_ID_KEY = "__env__modelId";

    /**
     * 当前线程的FelContext，用于在call(Object[])中获取环境变量
     */
    private static final ThreadLocal<FelContext> CURRENT_CONTEXT = new ThreadLocal<>();

    @Override
    public String getName() {
        return "ISHIERARCHY";
    }

    /**
     * Keeps the context in the thread-local only for the length of super.call. Any call(Object[])
     * made on this thread in that time can reach it through getModelId.
     */
    @Override
    public Object call(FelNode node, FelContext context) {
        CURRENT_CONTEXT.set(context);
        try {
            return super.call(node, context);
        } finally {
            // Removed in finally, even when evaluation throws, so a later evaluation on the same
            // thread cannot read a stale context and its model id.
            CURRENT_CONTEXT.remove();
        }
    }

    /**
     * Only argument problems throw. After validation every failure ends as FALSE. View numbers may
     * be blank, and getViewId then falls back to the dimension's default view. Null arguments
     * become "" through toStr, so a null member code fails the blank check.
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 6) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                "ISHIERARCHY函数需要6个参数",
                "IsHierarchyFunction_1", "epm-epbs-business"));
        }

        String dimensionNumber = toStr(arguments[0]);
        String viewNumber1 = toStr(arguments[1]);
        String memberNumber1 = toStr(arguments[2]);
        String viewNumber2 = toStr(arguments[3]);
        String memberNumber2 = toStr(arguments[4]);
        String hierarchyType = toStr(arguments[5]);

        if (StringUtils.isBlank(dimensionNumber)) {
            throw new IllegalArgumentException(ResManager.loadKDString("维度编码不能为空",
                "IsHierarchyFunction_2", "epm-epbs-business"));
        }
        if (StringUtils.isBlank(memberNumber1)) {
            throw new IllegalArgumentException(ResManager.loadKDString("成员编码1不能为空",
                "IsHierarchyFunction_3", "epm-epbs-business"));
        }
        if (StringUtils.isBlank(memberNumber2)) {
            throw new IllegalArgumentException(ResManager.loadKDString("成员编码2不能为空",
                "IsHierarchyFunction_4", "epm-epbs-business"));
        }
        if (StringUtils.isBlank(hierarchyType)) {
            throw new IllegalArgumentException(ResManager.loadKDString("层级关系不能为空",
                "IsHierarchyFunction_5", "epm-epbs-business"));
        }
        // Upper-casing first makes the type case-insensitive: " d " is trimmed by toStr and
        // becomes "D". Because of the whitelist, only B, C, D or H reach MemberRangeEnum.valueOf.
        hierarchyType = hierarchyType.toUpperCase();
        if (!isValidHierarchyType(hierarchyType)) {
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("层级关系参数值无效：%s，有效值为：B(明细)、C(直接下级)、D(下级)、H(下级含自己)", "IsHierarchyFunction_6", "epm-epbs-business"), hierarchyType));
        }

        // 获取当前模型ID
        Long modelId = getModelId();
        // With no context on this thread, or no usable model id in it, the function yields FALSE
        // instead of throwing.
        if (modelId == null) {
            LOG.warn("ISHIERARCHY: modelId is null, cannot evaluate hierarchy.");
            return Boolean.FALSE;
        }

        // Any exception from the cache lookups or the range enum is logged together with the
        // inputs and turned into FALSE.
        try {
            return checkHierarchy(modelId, dimensionNumber, viewNumber1, memberNumber1,
                viewNumber2, memberNumber2, hierarchyType);
        } catch (Exception e) {
            LOG.error(String.format("ISHIERARCHY error: dim=%s, m1=%s, m2=%s, type=%s",
                dimensionNumber, memberNumber1, memberNumber2, hierarchyType), e);
            return Boolean.FALSE;
        }
    }

    /**
     * Resolves each view separately, so the two members may come from different views of the same
     * dimension. A view id of 0 is the failure value from getViewId, and a null member is the
     * failure value from getMember.
     */
    private Boolean checkHierarchy(Long modelId, String dimensionNumber,
                                    String viewNumber1, String memberNumber1,
                                    String viewNumber2, String memberNumber2,
                                    String hierarchyType) {
        long viewId1 = getViewId(modelId, dimensionNumber, viewNumber1);
        long viewId2 = getViewId(modelId, dimensionNumber, viewNumber2);
        if (viewId1 == 0 || viewId2 == 0) {
            LOG.warn(String.format("ISHIERARCHY: invalid viewId, dim=%s, view1=%s(id=%d), view2=%s(id=%d)",
                dimensionNumber, viewNumber1, viewId1, viewNumber2, viewId2));
            return Boolean.FALSE;
        }

        MemberBean member1 = getMember(modelId, dimensionNumber, viewId1, memberNumber1);
        MemberBean member2 = getMember(modelId, dimensionNumber, viewId2, memberNumber2);
        if (member1 == null || member2 == null) {
            LOG.warn(String.format("ISHIERARCHY: member not found, dim=%s, m1=%s(found=%b), m2=%s(found=%b)",
                dimensionNumber, memberNumber1, member1 != null, memberNumber2, member2 != null));
            return Boolean.FALSE;
        }

        // 根据hierarchyType获取member2的后代集合，判断member1是否在其中
        // B=明细成员, C=直接子级, D=所有后代, H=后代(含自己)
        MemberRangeEnum rangeEnum = MemberRangeEnum.valueOf(hierarchyType);
        // Membership is tested by member number, not by bean identity, so member1 fetched through
        // view1 still matches a bean with the same number in member2's range. For example, if the
        // range holds numbers {X, Y} and member1's number is X, the result is true.
        List<MemberBean> targetMembers = rangeEnum.memberList(member2);
        Set<String> targetNumbers = targetMembers.stream()
            .map(BaseBean::getNumber)
            .collect(Collectors.toSet());
        return targetNumbers.contains(member1.getNumber());
    }

    /**
     * A blank view number selects the dimension's default view. Any exception is logged and mapped
     * to 0L, including a null dereference when the cache has no such view; checkHierarchy treats
     * 0L as invalid.
     */
    private long getViewId(Long modelId, String dimensionNumber, String viewNumber) {
        try {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            if (StringUtils.isBlank(viewNumber)) {
                return modelCache.getDefaultView(dimensionNumber).getId();
            }
            return modelCache.getView(dimensionNumber, viewNumber).getId();
        } catch (Exception e) {
            LOG.error(String.format("ISHIERARCHY: failed to get viewId, modelId=%d, dim=%s, view=%s",
                modelId, dimensionNumber, viewNumber), e);
            return 0L;
        }
    }

    /**
     * Returns null when the member cache lookup throws. checkHierarchy treats this the same as a
     * member that was not found.
     */
    private MemberBean getMember(Long modelId, String dimensionNumber, long viewId, String memberNumber) {
        try {
            return EpbsMemberCacheHelper.get(modelId, dimensionNumber)
                .getMember(viewId, memberNumber);
        } catch (Exception e) {
            LOG.error(String.format("ISHIERARCHY: failed to get member, modelId=%d, dim=%s, viewId=%d, member=%s",
                modelId, dimensionNumber, viewId, memberNumber), e);
            return null;
        }
    }

    /**
     * 从FEL上下文中获取模型ID
     */
    private Long getModelId() {
        // Accepts a Long as is, and any other Number through longValue (12.0 becomes 12). A
        // non-blank String is parsed, so "abc" throws NumberFormatException, which is swallowed
        // and gives null. Any other type also gives null.
        FelContext ctx = CURRENT_CONTEXT.get();
        if (ctx == null) {
            return null;
        }
        try {
            Object modelId = ctx.get(MODEL_ID_KEY);
            if (modelId instanceof Long) {
                return (Long) modelId;
            } else if (modelId instanceof Number) {
                return ((Number) modelId).longValue();
            } else if (modelId instanceof String && StringUtils.isNotBlank((String) modelId)) {
                return Long.parseLong((String) modelId);
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Null becomes "", and other values are trimmed, so an argument of only spaces counts as blank
     * in the validation above.
     */
    private String toStr(Object obj) {
        return obj == null ? "" : obj.toString().trim();
    }

    /**
     * Whitelist of the accepted range codes, checked after upper-casing.
     */
    private boolean isValidHierarchyType(String hierarchyType) {
        return "B".equals(hierarchyType) || "C".equals(hierarchyType)
            || "D".equals(hierarchyType) || "H".equals(hierarchyType);
    }

}
