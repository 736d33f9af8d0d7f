/*
 * Moves members that were cut earlier, whose ids sit in the page cache under "cutMemberIds", under
 * the single selected target member in the same view. The move rewrites long number, parent, level
 * and sequence for each moved member and its subtree. beforeAction validates the cut list, the
 * selection and code clashes, and stores the target and cut ids in fields that beginAction reads.
 * beginAction pairs each cut member's share rows in every view with the target's share rows, which
 * yields batch update rows, new share rows and rows to delete, then writes them all in one new
 * transaction with leaf and storage-type fixes, cache invalidation and an OLAP refresh.
 * afterAction removes the cut ids, so a second paste fails in beforeAction until members are cut
 * again.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.memberlog.MemberLogService;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogBean;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogOpBean;
import kd.epm.epbs.business.model.member.memberlog.enums.MemberLogOpTypeEnum;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.view.bean.utils.LongNumberUtil;
import kd.epm.epbs.business.model.view.valid.MemberAddNewValidUtil;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

public class MemberPasteAction extends AbstractMemberAction{


    public MemberPasteAction(@NotNull IFormView view, long modelId, long dimensionId, long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    /**
     * Member the cut members are pasted under; set in beforeAction from the single selected row
     * and read throughout beginAction.
     */
    private MemberBean tarMember;

    /**
     * Ids of the cut members, parsed in beforeAction from the JSON string in the page cache.
     */
    private List<Long> cutMemberIds;

    @Override
    protected void beforeAction() {
        super.beforeAction();
        // A null value means nothing has been cut in this page, or afterAction of an earlier paste
        // already removed the key.
        String cutMemberIdsStr = getView().getPageCache().get("cutMemberIds");
        if(cutMemberIdsStr == null){
            throw new KDBizException(ResManager.loadKDString("未获取到剪切的成员，请先剪切成员。", "MemberPasteAction_1", "epm-epbs-business"));
        }
        cutMemberIds = JSONUtils.parse(cutMemberIdsStr, List.class);
        DynamicObject[] dynamicObjects = getDynamicObjects();
        // Exactly one selected row is required; zero rows or several rows are both rejected.
        if(dynamicObjects.length != 1){
            throw new KDBizException(ResManager.loadKDString("请选择一个目标成员。", "MemberPasteAction_2", "epm-epbs-business"));
        }
        EpbsMemberCache memberCache = getMemberCache();
        tarMember = memberCache.getMember(dynamicObjects[0].getLong("id"));
        if(tarMember == null){
            throw new KDBizException(ResManager.loadKDString("目标成员不存在，可能已经被删除。", "MemberPasteAction_3", "epm-epbs-business"));
        }
        //校验目标成员能否新增下级
        MemberAddNewValidUtil.check(getModelCache(), memberCache, tarMember.getId(), true);

        //全局校验，下级是否已存在编码
        Set<String> tarChildNumberSet = tarMember.getChildren().stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        // Only the target's direct children are checked for a clashing number; each cut member
        // must also belong to the target's view.
        List<MemberBean> cutMembers = memberCache.getMembers(cutMemberIds);
        for(MemberBean member : cutMembers){
            if(!member.getViewId().equals(tarMember.getViewId())){
                throw new KDBizException(ResManager.loadKDString("剪切、粘贴只能在同一视图下操作。", "MemberPasteAction_4", "epm-epbs-business"));
            }

            // For example, if the target's children are numbered {A, B} and B is among the cut
            // members, the paste stops here.
            if(tarChildNumberSet.contains(member.getNumber())){
                throw new KDBizException(String.format(ResManager.loadKDString("下级已存在编码为“%s”的成员。", "MemberPasteAction_5", "epm-epbs-business"), member.getNumber()));
            }
        }
    }

    @Override
    protected void beginAction() {
        DimTypeBean dimType = getDimType();
        EpbsMemberCache memberCache = getMemberCache();

        //目标成员的共享成员组
        Map<Long, List<MemberBean>> tarShareMembersMap = memberCache.getShareMembersGroupByView(tarMember, false);

        // This check still guards the paste, because beforeAction leaves the field null if the
        // parse itself returns null.
        if(cutMemberIds != null){
            // Rows that were leaves and now receive children; beginAction's transaction sets
            // fisleaf to '0' on them.
            Set<Long> pasteParents = new HashSet<>(10);
            //剪切成员的原父成员id，没有下级后需要变为末级
            Set<String> cutParents = new HashSet<>(10);
            //seq
            Map<Integer, Integer> seqMap = memberCache.getSeqMap(getViewId());
            //标准行更新参数
            List<Object[]> params = new ArrayList<>(10);
            List<MemberBean> cutMembers = memberCache.getMembers(cutMemberIds);
            //全局记录所有删除的共享成员
            Set<Long> deleteMemberIds = new HashSet<>(16);
            Set<String> deleteNumbers = new HashSet<>(16);
            //全局记录对应的成员现有子节点
            Set<Long> allCutMemberIdSet = new HashSet<>(16);
            // Share rows of every cut member in all views, plus their descendants. Only these ids
            // are checked for references, in one batch call.
            Set<Long> allShareMemberIds = new HashSet<>(16);
            // First pass: collect ids, so entity rows and reference info are loaded once, not per
            // member.
            for(MemberBean member : cutMembers){
                Map<Long, List<MemberBean>> sameParentShareMembersMap = memberCache.getSameParentShareMembersGroupByView(member, false);
                for(List<MemberBean> list : sameParentShareMembersMap.values()){
                    for(MemberBean memberBean : list){
                        allShareMemberIds.add(memberBean.getId());
                        allShareMemberIds.addAll(memberBean.getAllChildren().stream().map(MemberBean::getId).collect(Collectors.toSet()));
                    }
                }
                // The cut members and their subtrees are loaded as entity rows, which
                // buildShareMembers copies when a view needs new share rows.
                allCutMemberIdSet.add(member.getId());
                allCutMemberIdSet.addAll(member.getAllChildren().stream().map(MemberBean::getId).collect(Collectors.toSet()));
            }
            //剪切成员及其下级的数据，用来 copy
            Map<Object, DynamicObject> cutMemberDyMap = BusinessDataServiceHelper.loadFromCache(allCutMemberIdSet.toArray(), EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()));
            //批量判断成员是否是被引用
            MemberRefResult memberRefResult = MemberRefHelper.getInstance(getModelId(), getDimensionId()).hasRef(new ArrayList<>(allShareMemberIds));
            // Stays null when the reference check returns no list; on duplicate member ids the
            // first RefBean is kept.
            Map<Object, RefBean> hasRefMemberMap = null;
            if(memberRefResult.getHasRefList() != null){
                hasRefMemberMap = memberRefResult.getHasRefList().stream().collect(Collectors.toMap(RefBean::getMemberId, o -> o, (o1, o2) -> o1));
            }

            // Brand-new share rows, saved in the transaction before the deletes run.
            List<DynamicObject> addShareList = new ArrayList<>(10);
            // One timestamp for every modified row in this paste.
            Date now = TimeServiceHelper.now();
            // Second pass: move each cut member itself, then reconcile its share rows view by
            // view.
            for(MemberBean member : cutMembers){
                //标准行
                if(tarMember.isLeaf()){
                    // A leaf target stops being a leaf once the cut member moves under it.
                    pasteParents.add(tarMember.getId());
                }
                //父成员，可能需要设置为末级
                cutParents.add(String.valueOf(member.getParentId()));
                //收集参数
                params.addAll(buildUpParams(member, tarMember.getId(), tarMember.getLongNumber(),
                        tarMember.getLevel(), seqMap, now
                ));
                //获取所有的共享成员
                Map<Long, List<MemberBean>> sameParentShareMembersMap = memberCache.getSameParentShareMembersGroupByView(member, false);

                // Union of views where the target or the cut member has share rows. A view present
                // on only one side gets an empty list through computeIfAbsent.
                Set<Long> viewIds = new HashSet<>(tarShareMembersMap.keySet());
                viewIds.addAll(sameParentShareMembersMap.keySet());
                for(Long viewId : viewIds){
                    //目标成员的共享成员组
                    List<MemberBean> tarMembers = tarShareMembersMap.computeIfAbsent(viewId, k -> new ArrayList<>(10));
                    List<MemberBean> shareMembers = sameParentShareMembersMap.computeIfAbsent(viewId, k -> new ArrayList<>(10));
                    // Per-view next-sequence counters. buildUpParams and buildShareMembers
                    // increase them per level, so rows pasted into the same level get rising dseq
                    // values.
                    Map<Integer, Integer> viewSeqMap = memberCache.getSeqMap(viewId);
                    //先过滤出被引的成员
                    List<MemberBean> hasRefShareMemberList = new ArrayList<>(10);
                    List<MemberBean> noRefShareMemberList = new ArrayList<>(10);
                    for(MemberBean shareMember : shareMembers){
                        RefBean refBean = (hasRefMemberMap == null) ? null : hasRefMemberMap.get(shareMember.getId());
                        if(refBean != null){
                            hasRefShareMemberList.add(shareMember);
                        }else {
                            noRefShareMemberList.add(shareMember);
                        }
                    }
                    // Unreferenced share rows are paired with target rows first, and referenced
                    // ones take whatever target rows are left. An unreferenced row with no target
                    // row is deleted with its whole subtree unless a row in that subtree is
                    // referenced. A referenced row with no target row, or such a subtree, aborts
                    // the whole paste before anything is written.
                    int i = 0;
                    // Example: 2 target share rows, 1 unreferenced and 2 referenced cut share
                    // rows. The unreferenced row pairs with target row 0, the first referenced row
                    // with target row 1, and the second referenced row has none left, so the paste
                    // throws.
                    for(MemberBean shareMember : noRefShareMemberList){
                        if(i < tarMembers.size()){
                            //可以作为粘贴的共享行
                            MemberBean tarShareMember = tarMembers.get(i++);
                            // The target share row becomes a parent, so it is recorded for the
                            // fisleaf = '0' update.
                            if(tarShareMember.isLeaf()){
                                pasteParents.add(tarShareMember.getId());
                            }
                            params.addAll(buildUpParams(
                                    shareMember, tarShareMember.getId(), tarShareMember.getLongNumber(),
                                    tarShareMember.getLevel(), viewSeqMap, now));
                        }else {
                            //删除原行，包括子集
                            deleteNumbers.add(shareMember.getNumber());
                            // The ids are deleted in the transaction; the numbers feed the delete
                            // log and the OLAP member drop.
                            deleteMemberIds.add(shareMember.getId());
                            //子
                            for(MemberBean child : shareMember.getAllChildren()){
                                // A referenced descendant blocks deletion of the whole subtree;
                                // the exception is thrown before anything is written.
                                RefBean childRef = (hasRefMemberMap == null) ? null : hasRefMemberMap.get(child.getId());
                                if(childRef != null){
                                    throw new KDBizException(String.format(ResManager.loadKDString("成员“%1$s”被“%2$s”引用，", "MemberPasteAction_6", "epm-epbs-business"),
                                            child.getNumber() + " " + child.getNameString(), childRef.getBizMsg()));
                                }
                                deleteNumbers.add(child.getNumber());
                                deleteMemberIds.add(child.getId());
                            }
                        }
                        //记录原父
                        cutParents.add(String.valueOf(shareMember.getParentId()));
                    }
                    for(MemberBean shareMember : hasRefShareMemberList){
                        if(i < tarMembers.size()){
                            //可以作为粘贴的共享行
                            MemberBean tarShareMember = tarMembers.get(i++);
                            if(tarShareMember.isLeaf()){
                                pasteParents.add(tarShareMember.getId());
                            }
                            params.addAll(buildUpParams(
                                    shareMember, tarShareMember.getId(), tarShareMember.getLongNumber(),
                                    tarShareMember.getLevel(), viewSeqMap, now));
                            //记录原父
                            cutParents.add(String.valueOf(shareMember.getParentId()));
                            // A paired referenced row moves like any other, so the throw below is
                            // skipped.
                            continue;
                        }

                        //被引了，则不能删除，提示
                        RefBean refBean = hasRefMemberMap.get(shareMember.getId());
                        // The message names the cut member itself, not the referenced share row.
                        throw new KDBizException(String.format(ResManager.loadKDString("成员“%1$s”被“%2$s”引用，", "MemberPasteAction_6", "epm-epbs-business"),
                                member.getNumber() + " " + member.getNameString(), refBean.getBizMsg()));
                    }
                    //可以粘贴的共享行多于原有共享行，需要新增
                    for(int j = i; j < tarMembers.size(); j++){
                        MemberBean tarShareMember = tarMembers.get(j);
                        if(tarShareMember.isLeaf()){
                            pasteParents.add(tarShareMember.getId());
                        }
                        // Copies come from cutMemberDyMap and take the next sequences from
                        // viewSeqMap.
                        addShareList.addAll(buildShareMembers(member,
                                cutMemberDyMap, tarShareMember.getId(), tarShareMember.getLongNumber(),
                                tarShareMember.getLevel(), tarShareMember.getViewId(), viewSeqMap));
                    }
                }
            }

            //收集更新的成员编码
            Set<String> changedNumbers = new HashSet<>(16);
            // Numbers handed to updateOLAPBase: each cut member, its subtree and its original
            // parent, the new share rows, the target, and original parents of share rows.
            for(MemberBean member : cutMembers){
                changedNumbers.add(member.getNumber());
                member.getAllChildren().forEach(c -> changedNumbers.add(c.getNumber()));
                if(member.getParent() != null){
                    changedNumbers.add(member.getParent().getNumber());
                }
            }
            // New share rows reuse the source number, so this mostly repeats numbers already
            // present.
            addShareList.forEach(s -> changedNumbers.add(s.getString("number")));
            changedNumbers.add(tarMember.getNumber());
            //原父成员也要更新
            for(String cutParentIdStr : cutParents){
                // Parent ids are kept as strings so they can be joined into the SQL IN lists
                // below; 0 marks a root and has no parent row.
                long pid = Long.parseLong(cutParentIdStr);
                if(pid != 0){
                    MemberBean parentBean = memberCache.getMember(pid);
                    if(parentBean != null){
                        changedNumbers.add(parentBean.getNumber());
                    }
                }
            }
            // Updates, inserts, deletes, leaf fixes, cache invalidation and OLAP updates all run
            // in one new transaction, after every validation above has passed.
            TXUtils.requiresNew("MemberPasteAction", k -> {
                if(!params.isEmpty()){
                    // Placeholder order matches the array built in buildUpParams: long number,
                    // parent id, level, sequence, time, id.
                    String upSql = "update " + dimType.getMemberTreeTable() + " set " +
                            "flongnumber = ? , fparentid = ? , flevel = ? , fdseq = ?," +
                            "fmodifytime = ? where fid = ?";
                    DB.executeBatch(getModelCache().getAppDBRoute(), upSql, params);
                }
                // New share rows are saved before deletes and leaf fixes, so the parent lookups in
                // the SQL below see them.
                SaveServiceHelper.save(addShareList.toArray(new DynamicObject[0]));
                //删除共享成员
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()), deleteMemberIds.toArray());
                //设置末级
                String memberTreeTable = dimType.getMemberTreeTable();
                // Skipped when empty, because appendIn would get no values.
                if(!pasteParents.isEmpty()){
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update ").append(memberTreeTable)
                            .append(" set fisleaf = '0' where ")
                            .appendIn("fid", pasteParents.toArray());
                    // Marks receiving parents as non-leaf.
                    DB.execute(getModelCache().getAppDBRoute(), sqlBuilder);
                }
                //这里只能是原成员
                if(!cutParents.isEmpty()){
                    //原父成员没有下级时设为末级
                    String parentIdStr = String.join(",", cutParents);
                    //这里要排除原剪切成员的父成员本就是剪切成员其他成员父的情况
                    String setLeafSql = "update " + memberTreeTable + " set fisleaf = '1' where fid in ("
                            + parentIdStr + ") and fid not in " +
                            "(select T.fparentid from (" +
                            "select fparentid from " + memberTreeTable + " where fparentid in ( "
                            + parentIdStr + " )" +
                            ") T)";
                    // Runs after the batch update has changed fparentid, so an original parent
                    // that still has children, including a parent of another cut member, is
                    // excluded by the subquery and keeps its leaf flag. The inner select is
                    // wrapped in derived table T.
                    DB.execute(getModelCache().getAppDBRoute(), setLeafSql);
                    //取消原目标父成员的 storagetype，同样子成员原成员等于被剪切成员子成员的情况会被过滤
                    String resetStorageTypeSql = "update " + memberTreeTable + " set fstoragetype = '2'," +
                            "fmodifytime = ? where fid in ("
                            + parentIdStr + ") and fstoragetype = '5' and fid not in " +
                            "(select T.fparentid from (" +
                            "select fparentid from " + memberTreeTable + " where fparentid in ( "
                            + parentIdStr + " )" +
                            ") T)";
                    // An original parent that now has no children and has storage type '5' is
                    // reset to '2', with the same exclusion as the leaf update.
                    DB.execute(getModelCache().getAppDBRoute(), resetStorageTypeSql, new Object[]{now});
                }
                //记录成员删除操作
                EpbsThreadPools.commonExecute(() -> {
                    // Runs on a pool thread, outside the caller's flow; every deleted number is
                    // logged with the view number of this action's view.
                    String viewNumber = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId()).getViewById(getViewId()).getNumber();
                    List<MemberLogBean> memberLogBeanList = new ArrayList<>(deleteNumbers.size());
                    for (String memberNumber : deleteNumbers) {
                        MemberLogBean memberLogBean = new MemberLogBean(viewNumber, memberNumber, "paste");
                        memberLogBeanList.add(memberLogBean);
                    }
                    // A single DELETE operation entry with the caller's login IP covers all
                    // deleted numbers.
                    MemberLogOpBean memberLogOpBean = new MemberLogOpBean(getModelId(), getDimensionId(), MemberLogOpTypeEnum.DELETE, RequestContext.get().getLoginIP());
                    MemberLogService.getInstance().saveMemberLogs(memberLogOpBean, memberLogBeanList);
                });
                //清理实体缓存
                DynamicObjectUtils.clearEntityCache(getDimType().getMemberTreemodel());
                //更新成员缓存
                EpbsMemberCacheHelper.invalidate(getModelId(), getDimensionId(), true);
                //删除olap内存维
                BizModelInitHelper.batchDropDimensionMembers(getModelId(), getDimensionId(), deleteNumbers);
                //更新olap基表
                BizModelInitHelper.updateOLAPBase(getModelId(), getDimensionId(), tarMember.getViewGpId(), changedNumbers);
            });
            // The success log is written only after the transaction lambda finishes without an
            // exception.
            writeLog(
                    new OperationTypeInfo("btn_paste", new MultiLangEnumBridge("成员粘贴", "MemberPasteAction_7", "epm-epbs-business")),
                    new MultiLangEnumBridge("编码“%s”，粘贴成功。", "MemberPasteAction_8", "epm-epbs-business", new Object[]{tarMember.getNumber()})
            );
        }
    }

    /**
     * Builds a share row for the cut member and, recursively, for each of its direct children, in
     * pre-order. It returns an empty list when the source row is missing from cutMemberDyMap, and
     * then its children are skipped too. Example: pLongNumber "T", number "A", pLevel 2 gives
     * level 3 and long number "T!A". If dseqMap maps 3 to 7, dseq is 8; with no entry for 3, dseq
     * is 1.
     */
    protected List<DynamicObject> buildShareMembers(MemberBean cutMember, Map<Object, DynamicObject> cutMemberDyMap,
                                                    long pid, String pLongNumber, int pLevel, long viewId, Map<Integer, Integer> dseqMap){
        List<DynamicObject> list = new ArrayList<>(10);
        //直接使用源参数
        DynamicObject dynamicObject = cutMemberDyMap.get(cutMember.getId());
        if(dynamicObject != null){
            DimTypeBean dimType = getDimType();
            DynamicObject shareMember = BusinessDataServiceHelper.newDynamicObject(dimType.getMemberTreemodel());
            Set<String> ignoreKeys = new HashSet<>(16);
            ignoreKeys.add("parent");
            // All fields are copied except parent; id, parent, level, dseq, long number, reference
            // and view are overwritten below.
            kd.epm.epbs.business.permission.util.DynamicObjectUtils.copy(dynamicObject, shareMember, ignoreKeys);
            //设置长编码等
            long id = GlobalIdUtil.genGlobalLongId();
            shareMember.set("id", id);
            shareMember.set("parent", pid);
            shareMember.set("parent_id", pid);
            // pLevel now holds this row's level, and the recursion passes it to the children so
            // they land one level deeper.
            pLevel += 1;
            shareMember.set("level", pLevel);
            //设置同级最大序号
            int nextSeq = dseqMap.compute(pLevel, (k, v) -> v != null ? v + 1 : 1);
            shareMember.set("dseq", nextSeq);
            //设置长编码
            String longNumber = pLongNumber + "!" + dynamicObject.getString("number");
            // Long numbers over 2000 characters are rejected before the row is added.
            if(longNumber.length() > 2000){
                throw new KDBizException(ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "MemberPasteAction_9", "epm-epbs-business"));
            }
            shareMember.set("longnumber", longNumber);
            //使用源共享方式
            shareMember.set("reftype", MemberRefTypeEnum.SHARE.getValue());
            // The share row points back to the copied source row's id.
            shareMember.set("refmember", dynamicObject.getLong("id"));
            shareMember.set("view", viewId);
            shareMember.set("view_id", viewId);
            list.add(shareMember);
            //子集
            List<MemberBean> children = cutMember.getChildren();
            for(MemberBean child : children){
                // Children hang under the new row's id and long number, not under the source
                // row's.
                list.addAll(buildShareMembers(child, cutMemberDyMap, id, longNumber, pLevel, viewId, dseqMap));
            }
        }
        return list;
    }

    /**
     * Returns one update row for the cut member and one for each descendant, in pre-order.
     * Example: parent long number "T!P" at level 1 and member "A" give "T!P!A" at level 2. A's
     * child "B" then gets "T!P!A!B" at level 3, with A's id as its parent.
     */
    protected List<Object[]> buildUpParams(MemberBean cutMember, long pid, String pLongNumber, int pLevel, Map<Integer, Integer> seqMap, Date now){
        List<Object[]> params = new ArrayList<>(10);
        String longNumber = pLongNumber + "!" + cutMember.getNumber();
        // Anything LongNumberUtil.isLoop reports as a loop stops the whole paste before any write.
        if(LongNumberUtil.isLoop(longNumber)){
            throw new KDBizException(String.format(ResManager.loadKDString("粘贴后，长编码为“%s”的成员存在循环引用。", "MemberPasteAction_10", "epm-epbs-business"), longNumber));
        }
        int level = pLevel + 1;
        // The sequence counter is shared across the whole paste in this view, per level, starting
        // at 1 when the level has no entry.
        int seq = seqMap.compute(level, (k, v) -> v != null ? v + 1 : 1);
        // Field order must match the placeholders of the update SQL in beginAction.
        params.add(new Object[]{longNumber, pid, level, seq, now, cutMember.getId()});
        //子集
        for(MemberBean child : cutMember.getChildren()){
            // A child keeps its own parent, the cut member, and only its long number, level and
            // sequence change.
            params.addAll(buildUpParams(child, cutMember.getId(), longNumber, level, seqMap, now));
        }
        return params;
    }

    @Override
    protected void afterAction() {
        super.afterAction();
        // Once the key is removed, a later paste without a new cut fails in beforeAction.
        getView().getPageCache().remove("cutMemberIds");
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        // Same text and key as the operation info used in beginAction's success log.
        return new MultiLangEnumBridge("成员粘贴", "MemberPasteAction_7", "epm-epbs-business");
    }
}
