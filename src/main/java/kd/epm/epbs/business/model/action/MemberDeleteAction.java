/*
 * Deletes a selected set of dimension members from a model and keeps the related tables, caches
 * and OLAP data in line. beforeAction checks each selected row and builds the full delete set
 * through setAllDeleteIds. That delete set covers source descendants, every shared copy, base
 * members, parents and numbers. It then checks the whole set against member references.
 * beginAction rebuilds the same sets from the success ids and deletes everything in one new
 * transaction, then repairs parent leaf flags and refreshes caches and OLAP. afterAction reads the
 * sets left behind to cascade deletion of entity members into the consolidation dimensions.
 * showOperationResult switches to a reference-detail form when any reference was found.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.ICMemberServiceHelper;
import kd.epm.epbs.business.model.member.memberlog.MemberLogService;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogBean;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogOpBean;
import kd.epm.epbs.business.model.member.memberlog.enums.MemberLogOpTypeEnum;
import kd.epm.epbs.business.model.memberref.CubeDataRef;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EntityBaseMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DimMemberSyncCacheUtil;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * The id and number sets below are instance state: each setAllDeleteIds call clears and refills
 * them, and beginAction and afterAction read whatever the latest call left.
 */
public class MemberDeleteAction extends AbstractMemberAction {
    /**
     * While true, beforeAction rejects non-shared members whose source type is PRESET;
     * deleteConsolidationMember turns it off for the nested deletes it starts.
     */
    private boolean validPreset = true;

    public void setValidPreset(boolean validPreset) {
        this.validPreset = validPreset;
    }

    public MemberDeleteAction(IFormView view, long modelId, long dimensionId, long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    /**
     * Set in beforeAction when any id in the expanded delete set is referenced. hasRefIdList then
     * holds those ids in first-seen order and is handed to the result form as memberIds.
     */
    private boolean hasRef = false;
    private List<Long> hasRefIdList = new ArrayList<>(10);


    // 获取主体成员
    protected Map<String, MemberBean> getIcRefEntityMemberMap() {
        // 关联的主体维度
        EpbsModelCache modelCache = getModelCache();
        // Returns the members of the linked entity view, keyed by number, only for an
        // InternalCompany dimension whose view has both link settings non-zero. Otherwise it
        // returns null, which beforeAction reads as "skip the inner-org check".
        DimTypeEnum dimTypeEnum = getDimType().getDimTypeEnum();
        if (dimTypeEnum == DimTypeEnum.InternalCompany) {
            ViewBean view = modelCache.getViewById(getViewId());
            if (view.getIcRefEntityDim() != 0L && view.getIcRefEntityViewGp() != 0L) {
                // The member cache is opened for the dimension that owns the linked view group,
                // which is looked up from the view rather than taken from getIcRefEntityDim.
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), modelCache.getViewById(view.getIcRefEntityViewGp()).getDimensionId());
                Map<String, MemberBean> longNumberMemberMap = epbsMemberCache.getLongNumberMemberMap(view.getIcRefEntityViewGp());
                // Two members with the same number in that view collapse to the first one met, so
                // the map never throws on duplicate keys.
                return longNumberMemberMap.values().stream().collect(Collectors.toMap(BaseBean::getNumber, o -> o, (o1, o2) -> o1));
            }
        }
        return null;
    }

    @Override
    protected void beforeAction() {
        super.beforeAction();
        DynamicObject[] dynamicObjects = getDynamicObjects();
        // The limit is checked before any other work; exactly 50000 rows still pass.
        if (dynamicObjects.length > 50000) {
            throw new KDBizException(ResManager.loadKDString("单次最多允许删除50000个成员。", "MemberDeleteAction_1", "epm-epbs-business", new Object[0]));
        } else {
            // Map<id,Member>
            Map<Long, MemberBean> successMemberMap = new LinkedHashMap<>(16);
            String memberSourceTypeEnumPreset = MemberSourceTypeEnum.PRESET.getValue();
            EpbsMemberCache epbsMemberCache = getMemberCache();
            Map<String, MemberBean> icRefEntityMemberMap = getIcRefEntityMemberMap();
            // Upper levels first, so the shared-parent check below sees every accepted ancestor
            // whatever the input order (the sort is stable; rows not in the cache come first).
            DynamicObject[] ordered = dynamicObjects.clone();
            // Sort key example: rows whose cached levels are 3, 1, 2 are visited as 1, 2, 3, so an
            // ancestor is accepted into successMemberMap before any of its descendants is checked.
            Arrays.sort(ordered, Comparator.comparingInt(o -> {
                MemberBean m = epbsMemberCache.getMember(o.getLong("id"));
                return m == null ? 0 : m.getLevel();
            }));
            for (DynamicObject dynamicObject : ordered) {
                long id = dynamicObject.getLong("id");
                //从缓存中查成员
                MemberBean member = epbsMemberCache.getMember(id);
                if (member != null) {
                    // 预置的源头成员不允许删除
                    if (validPreset && memberSourceTypeEnumPreset.equals(member.getSourceType()) && !member.isShare()) {
                        addErrorMessage(id, ResManager.loadKDString("不允许删除预置成员。", "MemberDeleteAction_2", "epm-epbs-business", new Object[0]));
                    } else {
                        // 是否打开主体维开启内部往来
                        if (icRefEntityMemberMap != null) {
                            // The match is by member number, so a company member and an entity
                            // member that share a number are linked even across different ids.
                            MemberBean entityMember = icRefEntityMemberMap.get(member.getNumber());
                            if (entityMember != null) {
                                EntityBaseMemberBean entityBaseMemberBean = (EntityBaseMemberBean)entityMember.getBaseMemberBean();
                                if (entityBaseMemberBean.isInnerOrg()) {
                                    addErrorMessage(id, ResManager.loadKDString("关联的主体成员开启“内部往来”，不允许删除。", "MemberDeleteAction_11", "epm-epbs-business", new Object[0]));
                                    continue;
                                }
                            }
                        }
                        // 添加到删除容器
                        // 上级是共享成员时，要删除的成员中必须包含它的某个上级，否则不能删除
                        MemberBean parent = member.getParent();
                        // getParent walks every ancestor, not only the direct parent, so a member
                        // under a shared parent passes when any ancestor is accepted.
                        if (parent != null && parent.isShare() && getParent(successMemberMap.keySet(), member) == null) {
                            addErrorMessage(id, ResManager.loadKDString("上级成员是共享成员，不允许删除。", "MemberDeleteAction_3", "epm-epbs-business", new Object[0]));
                        } else {
                            // 如果给了上级成员权限，则校验下
                            if (parent != null && DimMemManagerPermHelper.isNoPerm(getModelId(), getDimensionId(), parent.getId())) {
                                addErrorMessage(id, ResManager.loadKDString("成员的父成员无管理权限，不允许删除。", "MemberDeleteAction_10", "epm-epbs-business", new Object[0]));
                                continue;
                            }
                            // Only members placed here go on to the expansion and reference
                            // checks; rejected rows keep their error message and are left out of
                            // setAllDeleteIds.
                            successMemberMap.put(member.getId(), member);
                        }
                    }
                } else {
                    // An id missing from the member cache is treated as a leftover row and deleted
                    // directly. It gets no error message and is never added to successMemberMap.
                    try {
                        // 删除脏数据
                        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(getDimType().getMemberTreemodel()), new Long[]{id});
                    } catch (Exception e) {

                    }
                }
            }
            // 这里要重新保存，共享成员删除时要连带删除引用节点
            setAllDeleteIds(successMemberMap.values());
            // The reference check runs on the expanded set of source descendants and all shared
            // ids, not just on the selected rows, so a referenced descendant or copy also counts.
            List<Long> memberIds = new ArrayList<>(srcMemberIds);
            memberIds.addAll(refMemberIds);
            MemberRefHelper memberRefHelper = MemberRefHelper.getInstance(getModelId(), getDimensionId(), true);
            CubeDataRef cubeDataRef = new CubeDataRef();
            // The cube-data reference source is added in delete mode on top of the helper's usual
            // reference sources.
            cubeDataRef.setForDelete(true);
            memberRefHelper.addExtMemberRefList(cubeDataRef);
            MemberRefResult memberRefResult = memberRefHelper.hasRef(new ArrayList(memberIds));
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            if (CollectionUtils.isNotEmpty(hasRefList)) {
                // LinkedHashSet drops duplicate ids that several references produce and keeps the
                // order in which they were found.
                Set<Long> refMemberIdSet = hasRefList.stream().map(RefBean::getMemberId).collect(Collectors.toCollection(LinkedHashSet::new));
                hasRef = true;
                hasRefIdList = new ArrayList<>(refMemberIdSet);

                // Errors are attached only to accepted members. A referenced member gets the first
                // message and is skipped; otherwise its referenced descendants are listed by
                // number, space-separated, in the second message.
                for (MemberBean member : successMemberMap.values()) {
                    if (refMemberIdSet.contains(member.getId())) {
                        addErrorMessage(member.getId(), ResManager.loadKDString("成员被引用，不允许删除。", "MemberDeleteAction_8", "epm-epbs-business", new Object[0]));
                        continue;
                    }
                    List<String> children = getChildrenNumber(refMemberIdSet, member);
                    if (!children.isEmpty()) {
                        addErrorMessage(member.getId(), String.format(ResManager.loadKDString("下级成员“%s”被引用，不允许删除。", "MemberDeleteAction_9", "epm-epbs-business", new Object[0]), String.join(" ", children)));
                    }
                }
            }
        }
    }


    /**
     * Walks the subtree depth-first and collects the numbers of descendants whose ids are in
     * idSet; the member itself is never tested. Example: A has child B and B has child C; with
     * idSet {C}, the call on A returns ["C"]. A null member yields an empty list.
     */
    private List<String> getChildrenNumber(Set<Long> idSet, MemberBean member) {
        List<String> result = new ArrayList<>(10);
        if (member != null) {
            List<MemberBean> children = member.getChildren();
            for (MemberBean child : children) {
                if (idSet.contains(child.getId())) {
                    result.add(child.getNumber());
                }
                result.addAll(getChildrenNumber(idSet, child));

            }
        }
        return result;
    }

    /**
     * Climbs the ancestor chain and returns the nearest ancestor whose id is in idSet, or null
     * once it passes the root. Example: C under B under A with idSet {A}: B is not in the set, so
     * it recurses and returns A.
     */
    private MemberBean getParent(Set<Long> idSet, MemberBean member) {
        MemberBean parent = member.getParent();
        if (parent != null) {
            if (idSet.contains(parent.getId())) {
                return parent;
            }
            return getParent(idSet, parent);
        }
        return null;

    }

    // 要删除的成员（自己含子孙）上级
    private final Set<Long> parentIds = new HashSet<>(10);
    // 要删除的成员（自己含子孙）上级编码
    private final Set<String> parentNumbers = new HashSet<>(10);
    // 要删除的基础成员
    private final Set<Long> baseMemberIds = new HashSet<>(16);
    // 要删除的源头成员
    private final Set<Long> srcMemberIds = new LinkedHashSet<>(16);
    // 要删除的源头成员编码
    private final Set<String> srcMemberNumbers = new LinkedHashSet<>(16);
    // 非源头成员
    private final Set<Long> refMemberIds = new LinkedHashSet<>(16);
    // 要删除的成员（自己含子孙）编码
    private final Set<String> memberNumbers = new LinkedHashSet<>(16);


    /**
     * Each call clears all seven sets first, so the call in beginAction fully replaces the one
     * made in beforeAction. Source members bring their whole subtree and every shared copy with
     * its subtree. A shared member brings its same-parent copies and itself, and nothing at all
     * when its parent is also shared.
     */
    private void setAllDeleteIds(Collection<MemberBean> members) {
        parentIds.clear();
        parentNumbers.clear();
        baseMemberIds.clear();
        srcMemberIds.clear();
        refMemberIds.clear();
        memberNumbers.clear();
        srcMemberNumbers.clear();
        EpbsMemberCache epbsMemberCache = getMemberCache();
        for (MemberBean member : members) {
            if (member != null) {
                // Parents are recorded so beginAction can recompute the leaf and storage flags
                // once their children are gone.
                parentIds.add(member.getParentId());
                if (member.getParent() != null) {
                    parentNumbers.add(member.getParent().getNumber());
                }
                if (!member.isShare()) {
                    // 源头成员
                    List<MemberBean> allChildren = epbsMemberCache.getAllChildIncludeSelf(member.getId());
                    for (MemberBean child : allChildren) {
                        if (!child.isShare()) {
                            if (child.getBaseMemberBean() != null) {
                                // 基础成员
                                baseMemberIds.add(child.getBaseMemberBean().getId());
                            }
                            // 源头成员
                            srcMemberIds.add(child.getId());
                            srcMemberNumbers.add(child.getNumber());
                        } else {
                            // 共享成员
                            refMemberIds.add(child.getId());
                        }
                        memberNumbers.add(child.getNumber());
                    }
                    // 查询共享成员
                    List<MemberBean> shareMembers = epbsMemberCache.getShareMembers(member);
                    for (MemberBean shareMember : shareMembers) {
                        parentIds.add(shareMember.getParentId());
                        if (shareMember.getParent() != null) {
                            parentNumbers.add(shareMember.getParent().getNumber());
                        }
                        for (MemberBean memberBean : epbsMemberCache.getAllChildIncludeSelf(shareMember.getId())) {
                            refMemberIds.add(memberBean.getId());
                            memberNumbers.add(memberBean.getNumber());
                        }

                    }
                } else {
                    // 检查是一个共享，还是一个共享关系
                    if (member.getParent() != null && member.getParent().isShare()) {
                        // 共享成员
                        // 不响应事件，因为无法拼接出完整的共享关系
                    } else {
                        // The copies come grouped by view; only the grouping is dropped here, and
                        // every copy is filtered by parent number below.
                        Map<Long, List<MemberBean>> shareMembersGroupByView = epbsMemberCache.getShareMembersGroupByView(member, true);
                        for (List<MemberBean> list : shareMembersGroupByView.values()) {
                            for (MemberBean shareMember : list) {
                                String parentNumber = shareMember.getParent() != null ? shareMember.getParent().getNumber() : null;
                                String memberParentNumber = member.getParent() != null ? member.getParent().getNumber() : null;
                                // Objects.equals treats two root copies (both parent numbers null)
                                // as matching. Example: this member is under "P01". A copy under
                                // "P01" in another view is deleted with it, while a copy under
                                // "P02" is kept.
                                if (Objects.equals(parentNumber, memberParentNumber)) {
                                    // 父成员也相同
                                    parentIds.add(shareMember.getParentId());
                                    if (shareMember.getParent() != null) {
                                        parentNumbers.add(shareMember.getParent().getNumber());
                                    }
                                    for (MemberBean memberBean : epbsMemberCache.getAllChildIncludeSelf(shareMember.getId())) {
                                        refMemberIds.add(memberBean.getId());
                                        memberNumbers.add(memberBean.getNumber());
                                    }
                                }
                            }
                        }
                        // 共享成员
                        refMemberIds.add(member.getId());
                        memberNumbers.add(member.getNumber());
                    }
                }
            }
        }
    }


    @Override
    protected void beginAction() {
        final long modelId = getModelId();
        final long dimensionId = getDimensionId();
        EpbsModelCache modelCache = getModelCache();
        final DimTypeBean dimType = getDimType();
        // 成员表
        final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dimType.getMemberTreemodel());
        // The sets are rebuilt from the members the cache returns for the success ids, so only
        // rows that passed validation are deleted.
        List<MemberBean> members = getMemberCache().getMembers(getSuccessPkIds());
        // 初始化这些成员相关属性
        setAllDeleteIds(members);

        // Every write below runs in one new transaction: source and shared rows, base members and
        // their property values, the flag updates, and the cache and OLAP sync.
        TXUtils.requiresNew("MemberDeleteAction", txHandle -> {
            // 删除源头
            DeleteServiceHelper.delete(dataEntityType, srcMemberIds.toArray(new Long[0]));
            // 删除共享成员
            DeleteServiceHelper.delete(dataEntityType, refMemberIds.toArray(new Long[0]));
            // 基础成员表
            final MainEntityType baseMemberDataEntityType = EntityMetadataCache.getDataEntityType(dimType.getBaseMemberModel());
            //删除成员的成员属性值
            final String membPropValEntity = modelCache.getMetaDataEntity("epbs_membpropval");
            // Base member ids are processed 100000 at a time. Each batch deletes the base rows and
            // the membpropval rows whose memberid is in that batch.
            BatchProcessHelper.batchConsume(new ArrayList<>(baseMemberIds), 100000, batchIds -> {
                DeleteServiceHelper.delete(baseMemberDataEntityType, batchIds.toArray(new Long[0]));
                //删除成员的成员属性值
                DeleteServiceHelper.delete(membPropValEntity, new QFilter("memberid", "in", batchIds).toArray());
            });
            // 记录日志
            EpbsThreadPools.commonExecute(() -> {
                String viewNumber = modelCache.getViewById(getViewId()).getNumber();
                List<MemberLogBean> memberLogBeanList = new ArrayList<>(memberNumbers.size());
                for (String memberNumber : memberNumbers) {
                    MemberLogBean memberLogBean = new MemberLogBean(viewNumber, memberNumber, "success");
                    memberLogBeanList.add(memberLogBean);
                }
                //记录成员操作日志
                MemberLogOpBean memberLogOpBean = new MemberLogOpBean(getModelId(), getDimensionId(),
                        MemberLogOpTypeEnum.DELETE, RequestContext.get().getLoginIP());
                MemberLogService.getInstance().saveMemberLogs(memberLogOpBean, memberLogBeanList);
            });
            // 如果有父成员设置叶子标记
            final String memberTreeTable = dimType.getMemberTreeTable();
            // Both statements touch only recorded parents that have no child row left. Example:
            // with parentIds {10, 20} and a remaining row whose fparentid is 10, only 20 becomes a
            // leaf. The same parent also gets storage type 5 reset to 2.
            if (!parentIds.isEmpty()) {
                String parentIdStr = parentIds.stream().map(o -> o + "").collect(Collectors.joining(","));
                String setLeafSql = "update " + memberTreeTable + " set fisleaf = '1' where fid in (" + parentIdStr + ") and fid not in (select T.fparentid from (select fparentid from " + memberTreeTable + " where fparentid in ( " + parentIdStr + " )) T)";
                String resetStorageTypeSql = "update " + memberTreeTable + " set fstoragetype = '2' where fid in (" + parentIdStr + ") and fstoragetype = '5' and fid not in (select T.fparentid from (select fparentid from " + memberTreeTable + " where fparentid in ( " + parentIdStr + " )) T)";
                DB.execute(modelCache.getAppDBRoute(), setLeafSql);
                DB.execute(modelCache.getAppDBRoute(), resetStorageTypeSql);
            }
            // 清空父级的成员缓存
            EpbsMemberCacheHelper.invalidate(modelId, dimensionId, true);
            // 记录成员更新信息，源头
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, srcMemberIds);
            // 记录成员更新信息，共享
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, refMemberIds);
            // 记录成员更新信息，基础成员
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, baseMemberIds);
            // 清空缓存（全部）
            EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
            // 清除成员实体缓存
            DynamicObjectUtils.clearEntityCache(dimType.getMemberTreemodel());
            // 同步模型信息到OLAP
            BizModelInitHelper.batchDropDimensionMembers(modelId, dimensionId, memberNumbers);
            // 更新父节点信息
            BizModelInitHelper.updateOLAPBase(modelId, dimensionId, modelCache.getViewById(getViewId()).getGroupId(), parentNumbers);
        });
        // The success log formats the whole memberNumbers set into the message's single
        // placeholder.
        this.writeLog(new OperationTypeInfo("member_delete", getOpName()), new MultiLangEnumBridge("编码“%s”，删除成功。", "MemberDeleteAction_4", "epm-epbs-business", new Object[]{memberNumbers}));
    }

    @Override
    protected void afterAction() {
        // Only runs for an Entity dimension when at least one source member was deleted;
        // shared-only deletes never cascade.
        super.afterAction();
        EpbsModelCache modelCache = getModelCache();
        DimTypeBean dimType = getDimType();
        // 选中的成员是源头成员且 是维度为主体时触发
        if (!srcMemberNumbers.isEmpty() && dimType.getDimTypeEnum() == DimTypeEnum.Entity) {
            long dimensionId = getDimensionId();
            // 判断是否为合并视图
            ViewBean viewGp = modelCache.getViewById(modelCache.getViewById(getViewId()).getGroupId());
            // Only a consolidation view group cascades into the from-entity and entity-route
            // dimensions; each cascade needs both its dimension and its view to exist.
            if (viewGp.isConsolidation()) {
                // 获取合并视图范围内的集团主体维度
                DimensionBean fromEntityDimension = modelCache.getFromEntityDimension(dimensionId);
                ViewBean fromEntityView = modelCache.getFromEntityView(viewGp);
                if (fromEntityDimension != null && fromEntityView != null) {
                    deleteConsolidationMember(fromEntityDimension.getId(), fromEntityView.getId());
                }
                // 获取合并视图范围内的集团路由主体维度
                DimensionBean entityRouteDimension = modelCache.getEntityRouteDimension();
                ViewBean entityRouteView = modelCache.getEntityRouteView(viewGp);
                if (entityRouteDimension != null && entityRouteView != null) {
                    deleteConsolidationMember(entityRouteDimension.getId(), entityRouteView.getId());
                }
            }
            // 设置主体成员刷新标记
            ICMemberServiceHelper.enableIcMemberWhenEntityDelete(modelCache, dimType, viewGp.getId(), new ArrayList<>(srcMemberNumbers));
        }
    }

    /**
     * Finds members in the target view with the same numbers as the deleted source members and
     * deletes them with a nested action that has no view and skips the preset check. No matches
     * means nothing runs, and a failed nested delete throws.
     */
    private void deleteConsolidationMember(long dimension, long view) {
        EpbsMemberCache routeMemberCache = EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId(), dimension);
        List<MemberBean> routeMembers = routeMemberCache.getMembers(Long.valueOf(view), new ArrayList<>(srcMemberNumbers));
        if (!routeMembers.isEmpty()) {
            MemberDeleteAction memberDelAction = new MemberDeleteAction(null, getModelId(), dimension, view, routeMembers.stream().map(BaseBean::getId).toArray(Long[]::new));
            memberDelAction.setValidPreset(false);
            if (!memberDelAction.doAction().isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("来源主体成员存在引用，请查看。", "MemberDeleteAction_7", "epm-epbs-business", new Object[0]));
            }
        }
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("删除", "MemberDeleteAction_5", "epm-epbs-business");
    }

    @Override
    public void showOperationResult() {
        // The detail form is used only when references were found; otherwise the base result
        // display is used.
        if (hasRef) {
            this.showOperationResultMulti(this.getOperationResult(), getOpName().getDescription());
        } else {
            super.showOperationResult();
        }
    }

    /**
     * Shows the modal epbs_memberdel_opresult form. The serialized result goes into the page cache
     * under "operationresult", and up to five messages plus counts go into custom parameters.
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        // 显示信息
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("epbs_memberdel_opresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("modelId", this.getModelId());
        parameters.setCustomParam("dimensionId", this.getDimensionId());
        parameters.setCustomParam("viewId", this.getViewId());
        parameters.setCustomParam("memberIds", hasRefIdList);
        Map<Object, Object> pkNumbers = new HashMap<>();
        // Bill numbers are copied only when there is at least one success id and the result
        // carries numbers; otherwise an empty map is passed.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        this.getView().getPageCache().put("operationresult", DataEntitySerializer.serializerToString(operationResult, option));
        List<String> list = new ArrayList<>(10);
        int errorCount = errorOrValidateInfos.size();

        // Example: with 7 messages, the first 5 are sent and hasMore is true; with exactly 5,
        // hasMore is false.
        for (int i = 0; i < 5 && i < errorCount; ++i) {
            IOperateInfo errorInfo = errorOrValidateInfos.get(i);
            list.add(errorInfo.getMessage());
        }

        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        if (StringUtils.isNotBlank(operationResult.getMessage())
                && operationResult.getMessageType() == 1) {
            parameters.setCustomParam("message", operationResult.getMessage());
        }
        int successCount = operationResult.getSuccessPkIds().size();
        // Failures are derived rather than counted: 8 bills with 5 success ids gives a failure
        // count of 3.
        int validError = operationResult.getBillCount() - operationResult.getSuccessPkIds().size();

        String title = String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。", "MemberDeleteAction_6",
                "epm-epbs-business", new Object[0]), operationResult.getBillCount(),
                (StringUtils.isBlank(operateName) ? "" : operateName), successCount, validError);
        parameters.setCustomParam("title", title);
        this.getView().showForm(parameters);
    }

}
