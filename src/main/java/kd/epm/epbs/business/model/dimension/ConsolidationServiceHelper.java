/*
 * Sets up the consolidation companions of an entity dimension's view group. These are a "From"
 * dimension named after the entity dimension and the model's Route dimension, each with its own
 * view group and view, plus a flat copy of the entity members under each view's root. The public
 * entry checks that the view group is consolidation-enabled. It builds the From side first, then
 * the Route side, and unless importing refreshes the OLAP business tables of both. Per-thread
 * results in ThreadCache keep the dimension and view lookups, the root node and the sequence
 * counters from being recomputed within one thread.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.view.DimensionViewServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * 合并抵销维度工具类
 */
public class ConsolidationServiceHelper {


    /**
     * The overloads all delegate to the five-argument form, defaulting members to null (members
     * are then loaded from the view group), isByImport to false and chgRowNumberSet to null.
     */
    public static void createConsolidation(EpbsModelCache modelCache, long entityViewGpId){
        createConsolidation(modelCache, entityViewGpId, null, false, null);
    }

    public static void createConsolidation(EpbsModelCache modelCache, long entityViewGpId, List<DynamicObject> members){
        createConsolidation(modelCache, entityViewGpId, members, false, null);
    }

    public static void createConsolidation(EpbsModelCache modelCache, long entityViewGpId, List<DynamicObject> members, boolean isByImport){
        createConsolidation(modelCache, entityViewGpId, members, isByImport, null);
    }

    public static void createConsolidation(EpbsModelCache modelCache, long entityViewGpId, List<DynamicObject> members, Set<String> chgRowNumberSet){
        createConsolidation(modelCache, entityViewGpId, members, false, chgRowNumberSet);
    }

    /**
     * Does nothing unless the view group belongs to an Entity-type dimension and has consolidation
     * switched on; otherwise it creates or refreshes the From and Route copies and, outside
     * import, pushes them to the OLAP business tables.
     */
    public static void createConsolidation(EpbsModelCache modelCache, long entityViewGpId, List<DynamicObject> members, boolean isByImport,  Set<String> chgRowNumberSet){
        ViewBean view = modelCache.getViewById(entityViewGpId);
        long entityDimensionId = view.getDimensionId();
        DimensionBean entityDimension = modelCache.getDimensionById(entityDimensionId);
        // Both conditions must hold; a consolidation flag on a non-entity dimension, or an entity
        // group without the flag, returns without touching anything.
        if(entityDimension.getDimType().getDimTypeEnum() != DimTypeEnum.Entity
                || !view.isConsolidation()){
            return;
        }
        // Both calls receive the same member list, so when members is null each one queries the
        // entity view group on its own.
        createFromEntityMember(modelCache, entityDimensionId, entityViewGpId, members);
        createRouteMember(modelCache, entityDimensionId, entityViewGpId, members);
        //更新OLAP维度业务属性表，以便成员创建后数据可以直接录入
        if(!isByImport){ //导入更新模型时跳过
            // The rest is skipped during import; the chgRowNumberSet is only passed through to the
            // OLAP update here.
            Long modelId = modelCache.getModel().getId();
            // The model cache keys were invalidated while the dimensions and views were created,
            // so a fresh cache is fetched for the model; the caller's modelCache may not know the
            // new From dimension or Route views.
            EpbsModelCache tmpCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
            DimensionBean fromEntityDimension = tmpCache.getFromEntityDimension(entityDimensionId);
            // Either companion may be absent from the refreshed cache, in which case its OLAP
            // update is skipped.
            if(fromEntityDimension != null){
                ViewBean fromEntityGp = tmpCache.getFromEntityView(view);
                //更新业务属性表前清掉成员缓存
                EpbsMemberCacheHelper.invalidate(modelId, fromEntityDimension.getId());
                BizModelInitHelper.updateOLAPBase(modelId, fromEntityDimension.getId(), fromEntityGp.getGroupId(), chgRowNumberSet);
            }
            DimensionBean entityRouteDimension = tmpCache.getEntityRouteDimension();
            if(entityRouteDimension != null){
                ViewBean entityRouteGp = tmpCache.getEntityRouteView(view);
                //更新业务属性表前清掉成员缓存
                EpbsMemberCacheHelper.invalidate(modelId, entityRouteDimension.getId());
                BizModelInitHelper.updateOLAPBase(modelId, entityRouteDimension.getId(), entityRouteGp.getGroupId(), chgRowNumberSet);
            }
        }

    }

    /**
     * Finds or creates the model's Route dimension together with a view group and view dedicated
     * to this entity view group, then copies the entity members into that view; if member creation
     * fails with a business error the route structure rows of the group are removed before
     * rethrowing.
     */
    protected static void createRouteMember(EpbsModelCache modelCache, long entityDimensionId, long entityViewGpId, List<DynamicObject> members) {
        // Cached per thread under the entity view group id, so repeated calls in one thread reuse
        // the same route dimension, view group and view objects.
        ThreeTuple<DynamicObject, DynamicObject, DynamicObject> routeMemberTTuple = (ThreeTuple)ThreadCache.get("createRouteMember" + entityViewGpId, ()->{
            //获取主体路径维度
            QFilter routeDimFilter = new QFilter("model", "=", modelCache.getModel().getId()).and(new QFilter("number", "=", DimTypeEnum.Route.name()));
            DynamicObject routeDimension = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_dimension")
                    , "id,number,dtypeid", routeDimFilter.toArray());
            // A Route dimension, identified by number within the model, is created from the
            // default definition when the model has none.
            if (routeDimension == null) {
                routeDimension = DimensionServiceHelper.buildDimension(modelCache, DefaultDimensionEnum.Route);
                DimensionServiceHelper.saveData(routeDimension);
            }
            // Reloaded by id so the object is the full stored record, whether it was just created
            // or found with the narrow field list above.
            routeDimension = BusinessDataServiceHelper.loadSingle(routeDimension.getLong("id"), modelCache.getMetaDataEntity("epbs_dimension"));
            //主实体维度
            DynamicObject entityDimension = BusinessDataServiceHelper.loadSingle(entityDimensionId, modelCache.getMetaDataEntity("epbs_dimension"));
            DynamicObject fViewGp = BusinessDataServiceHelper.loadSingle(entityViewGpId,modelCache.getMetaDataEntity("epbs_struct_view"));

            //视图组
            QFilter qFilter = new QFilter("dimension", "=", routeDimension.getLong("id"));
            // With entity dimension number "ENT", short number "ENT" and group number "G1", the
            // view gets "ENTG1" and the group would also get "ENTG1".
            String viewNumber = entityDimension.getString("number") + fViewGp.getString("number");
            String viewGpShortNumber = entityDimension.getString("shortnumber") + fViewGp.getString("number");
            // Group and view live in the same route dimension and are looked up by number, so an
            // equal pair is split by suffixing the group; the example gives group "ENTG11".
            if (viewGpShortNumber.equals(viewNumber)) {
                viewGpShortNumber += "1";
            }
            DynamicObject routeViewGp = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_struct_view"),
                    "id,number,name,entitydimension_id",
                    new QFilter[]{qFilter, new QFilter("number", "=", viewGpShortNumber)});
            // Each locale of the dimension name is joined with the view group name in that locale,
            // or nothing when the group lacks it; locales present only in the group name are
            // dropped.
            ILocaleString viewGpName = new LocaleString();//视图组名称 =维度名称+实体维度视图组名称
            ILocaleString dimName = entityDimension.getLocaleString("name");
            ILocaleString fViewGpNameLocaleString = fViewGp.getLocaleString("name");
            for(Map.Entry<String, String> en : dimName.entrySet()){
                String suffix = fViewGpNameLocaleString.get(en.getKey());
                suffix = suffix == null ? "" : suffix;
                viewGpName.put(en.getKey(), en.getValue() + suffix);
            }
            // A new group is created for the entity dimension; an existing one is reused only if
            // it was created for this same entity dimension, and its name is refreshed.
            if (routeViewGp == null) {
                routeViewGp = DimensionViewServiceHelper.saveDefaultViewGp(routeDimension, viewGpShortNumber, viewGpName, modelCache, entityDimension);
            } else {
                // A group with this number that belongs to a different entity dimension means the
                // numbers collide, so consolidation cannot be enabled.
                if(!Objects.equals(routeViewGp.getLong("entitydimension_id"), entityDimensionId)){
                    throw new KDBizException(String.format(ResManager.loadKDString("主体路径维度编码为“%s”的视图组已存在，当前视图组无法启用合并抵销。",
                            "ConsolidationServiceHelper_2", "epm-epbs-business"), viewGpShortNumber));
                }
                routeViewGp.set("name", viewGpName);
                SaveServiceHelper.save(new DynamicObject[]{routeViewGp});
            }

            DynamicObject routeView = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_struct_view"),
                    "id,number,name,entitydimension_id",
                    new QFilter[]{qFilter, new QFilter("number", "=", viewNumber)});
            // The view gets the shared default view name and hangs under the route group; an
            // existing view is kept as is when it belongs to the same entity dimension.
            if (routeView == null) {//视图
                LocaleString defViewName = ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business");
                routeView = DimensionViewServiceHelper.saveDefaultView(routeDimension, viewNumber, defViewName, modelCache, routeViewGp, entityDimension);
            }else if (!Objects.equals(routeView.getLong("entitydimension_id"), entityDimensionId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("主体路径维度编码为“%s”的视图已存在，当前视图组无法启用合并抵销。",
                        "ConsolidationServiceHelper_3", "epm-epbs-business"), viewNumber));
            }
            // Views and groups were written directly, so the model's cache key is invalidated for
            // later lookups.
            EpbsModelCacheHelper.invalidateModelKeyById(modelCache.getModel().getId());
            return new ThreeTuple(routeDimension, routeViewGp, routeView);
        });
        // Only KDBizException triggers the cleanup; the cached tuple itself stays in ThreadCache.
        try{
            createMember(modelCache.getDimensionById(entityDimensionId), entityViewGpId, routeMemberTTuple.item1,
                    routeMemberTTuple.item2, routeMemberTTuple.item3, members);
        }catch (KDBizException ex){
            //成员创建失败时，清理该路径视图组下的路径结构数据
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_structofroute"),
                    new QFilter[]{new QFilter("view", "=", routeMemberTTuple.item2.getLong("id"))});
            // The original exception is rethrown so callers still see the validation message.
            throw ex;
        }
    }

    /**
     * Creates or refreshes the From dimension for the entity dimension, a From view group with the
     * same number and name as the entity view group, and a default view, then copies the entity
     * members into that view.
     */
    protected static void createFromEntityMember(EpbsModelCache modelCache, long entityDimensionId, long entityViewGpId, List<DynamicObject> members) {
        // Cached per thread under both ids concatenated, so the dimension, group and view are
        // resolved once per pair in a thread.
        ThreeTuple<DynamicObject, DynamicObject, DynamicObject> fromEntityTTuple = (ThreeTuple)ThreadCache.get("createFromEntityMember" + entityDimensionId + entityViewGpId, ()->{
            DynamicObject fromEntityDimension = createFromEntityDimension(modelCache, entityDimensionId, DimTypeEnum.From);
            DynamicObject entityDimension = BusinessDataServiceHelper.loadSingle(entityDimensionId, modelCache.getMetaDataEntity("epbs_dimension"));
            DynamicObject fromViewGp = BusinessDataServiceHelper.loadSingle(entityViewGpId, modelCache.getMetaDataEntity("epbs_struct_view"));

            // Reloaded by id to work with the full stored record of the dimension returned by
            // createFromEntityDimension.
            fromEntityDimension = BusinessDataServiceHelper.loadSingle(fromEntityDimension.getLong("id"), modelCache.getMetaDataEntity("epbs_dimension"));
            //设置视图组：
            QFilter qFilter = new QFilter("dimension", "=", fromEntityDimension.getLong("id"));
            // The number is read from the entity view group before the variable is reused for the
            // From view group.
            String viewGpNumberStr = fromViewGp.getString("number");
            DynamicObject existFromViewGp = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_struct_view"),
                    "id,number,name",
                    new QFilter[]{qFilter, new QFilter("number", "=", viewGpNumberStr)});
            // A missing group is created with the entity group's number and name; an existing one
            // only has its name brought in line with the entity group.
            if (existFromViewGp == null) {
                fromViewGp = DimensionViewServiceHelper.saveDefaultViewGp(fromEntityDimension, viewGpNumberStr, fromViewGp.getLocaleString("name"), modelCache, entityDimension);
            } else {
                existFromViewGp.set("name", fromViewGp.getLocaleString("name"));
                SaveServiceHelper.save(new DynamicObject[]{existFromViewGp});
                fromViewGp = existFromViewGp;
            }

            //设置视图：
            String viewNumberStr = DimTypeEnum.From.name() + viewGpNumberStr;
            // The view number is the enum name followed by the group number, e.g. group "G1" gives
            // "FromG1"; an existing view is reused unchanged.
            DynamicObject fromView = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_struct_view"),
                    "id,number,name",
                    new QFilter[]{qFilter, new QFilter("number", "=", viewNumberStr)});
            if (fromView == null) {
                LocaleString defViewName = ResManager.getLocaleString("默认视图", "DimensionServiceHelper_8", "epm-epbs-business");
                fromView = DimensionViewServiceHelper.saveDefaultView(fromEntityDimension, viewNumberStr, defViewName, modelCache, fromViewGp, entityDimension);
            }
            // Invalidated because new dimension, group or view records may have been saved.
            EpbsModelCacheHelper.invalidateModelKeyById(modelCache.getModel().getId());
            return new ThreeTuple(fromEntityDimension, fromViewGp, fromView);
        });


        // Members are copied outside the cached block, so every call refreshes them even when the
        // structure comes from the cache.
        createMember(modelCache.getDimensionById(entityDimensionId), entityViewGpId, fromEntityTTuple.item1, fromEntityTTuple.item2,
                fromEntityTTuple.item3, members);
    }

    /**
     * @param entityDimension 主体维度
     * @param entityViewGpId  主体视图组ID
     * @param dimension       自动创建的维度
     * @param viewGroup       自动创建的视图组
     * @param view            自动创建的视图
     * @param members         主体成员，为空时按主体视图组查询
     */
    protected static void createMember(DimensionBean entityDimension, long entityViewGpId, DynamicObject dimension,
                                       DynamicObject viewGroup, DynamicObject view, List<DynamicObject> members) {
        // The dimension type decides the member tree entity to read and write and whether number
        // conflicts are checked.
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id"));

        // Without a supplied list, only members added directly in the entity view group (ADDNEW
        // reference type) are copied, in view, level and sequence order so sequence numbers follow
        // that order.
        if (members == null) {
            QFilter memberqFilter = new QFilter("viewgp", "=", entityViewGpId)
                    .and("reftype", "=", MemberRefTypeEnum.ADDNEW.getValue());
            //按视图、层级、顺序号排序
            members = Arrays.stream(BusinessDataServiceHelper.load(entityDimension.getDimType().getMemberTreemodel(),
                    "id,number,name,shortname,model,shownumber", memberqFilter.toArray(), "view,level,dseq"))
                    .collect(Collectors.toList());
        }
        // Copies are placed in the target view and view group of the created dimension, not in the
        // entity ones.
        long viewId = view.getLong("id"), viewGroupId = viewGroup.getLong("id");
        // The per-thread cache keyed by view id holds the root node, the number map and the level
        // map across calls and batches. Because levelMap is changed in place, sequence numbers
        // keep counting up across repeated calls in the same thread instead of restarting from the
        // stored maximum.
        FourTuple<DynamicObject, EpbsModelCache, Map<String, Long>, Map<Integer, Integer>> tTuple = (FourTuple)ThreadCache.get("createMember" + view.getLong("id"), ()->{
            // The root is the level-1 node of the target view; every new member is attached
            // directly under it.
            DynamicObject rootDy = QueryServiceHelper.queryOne(dimType.getMemberTreemodel(), "id,model,dimension,longnumber,level", new QFilter("view", "=", viewId)
                    .and("level", "=", 1).toArray());

            // A fresh model cache for the root's model, used by checkHasNumber to resolve view
            // groups created in this build.
            long modelId = rootDy.getLong("model");
            EpbsModelCache rootModelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);

            //查询该维度下的全部成员
            DynamicObjectCollection cols = QueryServiceHelper.query(dimType.getMemberTreemodel(),
                    "number,level,dseq,viewgp,view", new QFilter("dimension", "=", dimension.getLong("id")).toArray());
            //成员编码（小写）到视图组的映射，用于校验编码冲突（不区分大小写）
            Map<String, Long> lowerCaseNumberMap = new HashMap<>(cols.size());
            Map<Integer, Integer> levelMap = new HashMap<>(16);
            // The number map spans every member of the dimension, across all its views, keyed in
            // lower case with the member's view group id.
            for(DynamicObject memberDy : cols){
                lowerCaseNumberMap.put(memberDy.getString("number").toLowerCase(), memberDy.getLong("viewgp"));
                // Only members of the target view feed levelMap, which keeps the highest dseq seen
                // per level.
                if(memberDy.getLong("view") == viewId){//只统计当前视图各层级的最大顺序号
                    levelMap.merge(memberDy.getInt("level"), memberDy.getInt("dseq"), Math::max);
                }
            }
            return new FourTuple(rootDy, rootModelCache, lowerCaseNumberMap, levelMap);
        });
        // One timestamp per call, stamped on all updated members.
        Date now = TimeServiceHelper.now();
        Map<Integer, Integer> levelMap = tTuple.item4;
        // Reused across batches and cleared after each save, so its size stays within one batch.
        List<DynamicObject> saveList = new ArrayList<>(Math.min(members.size(), 5000));
        // Members are processed 5000 at a time to bound the IN filter and each save.
        BatchProcessHelper.batchConsume(members, 5000, memberList ->{
                Set<String> numbers = memberList.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
                // Existing copies in the target view with a number in this batch; on duplicate
                // numbers the first loaded record is kept.
                Map<String, DynamicObject> existRouteMap = Arrays.stream(BusinessDataServiceHelper.load(dimType.getMemberTreemodel(),
                        "id,number,name,member_id,modifytime", new QFilter("view", "=", view.getLong("id"))
                                .and("number", "in", numbers).toArray()
                )).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (v1, v2) -> v1));
                numbers.clear();//垃圾回收
                // Root long number and level come from the cached root, so all copies share one
                // parent path.
                String rootLongNumber = tTuple.item1.getString("longnumber");
                int rootLevel = tTuple.item1.getInt("level");
                for (DynamicObject member : memberList) {
                    String number = member.getString("number");

                    //如果是主体路径维度，校验编码是否与其他主体视图组的成员冲突（不区分大小写）
                    if(dimType.getDimTypeEnum() == DimTypeEnum.Route){
                        // Only the Route dimension is checked, because its views from different
                        // entity groups share one dimension and member numbers must not repeat
                        // across entity dimensions regardless of case.
                        checkHasNumber(tTuple.item2, tTuple.item3, viewGroupId, number);
                    }

                    // Matching is by exact number, so a copy is updated rather than duplicated
                    // when it already exists in the view.
                    DynamicObject routeMember = existRouteMap.get(member.getString("number"));
                    if (routeMember == null) {
                        routeMember = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());//树形实体
                        routeMember.set("id", GlobalIdUtil.genGlobalLongId());
                        // Both the parent reference and its id column are set to the root id,
                        // giving a flat one-level tree.
                        routeMember.set("parent", tTuple.item1.getLong("id"));//统一挂在根节点下
                        routeMember.set("parent_id", tTuple.item1.getLong("id"));
                        routeMember.set("model", member.get("model"));
                        // model_id is only set when the source model value is a plain Long id.
                        if(member.get("model") instanceof Long){
                            routeMember.set("model_id", member.get("model"));
                        }
                        //长度校验
                        String longNumber = rootLongNumber + "!" + number;
                        // With root long number "ROOT" and member "A1" the long number is
                        // "ROOT!A1"; anything over 2000 characters aborts the whole call.
                        if (longNumber.length() > 2000) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                    "长编码“%s”长度超过2000个字符，请检查层级是否过多。", "ConsolidationServiceHelper_7",
                                    "epm-epbs-business"), longNumber));
                        }
                        routeMember.set("longnumber", longNumber);
                        // Every copy sits one level below the root.
                        int level = rootLevel + 1;
                        routeMember.set("level", level);
                        //填顺序号
                        if (levelMap != null) {
                            // The counter for the level is raised by one and used as dseq: if
                            // levelMap holds {2=7}, the next new level-2 member gets 8, then 9; a
                            // level with no entry starts at 1.
                            int dseq = levelMap.compute(level, (k, v) -> v != null ? v + 1 : 1);
                            routeMember.set("dseq", dseq);
                        }

                        routeMember.set("dimension", dimension);
                        routeMember.set("viewgp", viewGroup);
                        routeMember.set("view", view);
                        // Number, show number, short name and name are copied from the entity
                        // member so the copy has the same code.
                        routeMember.set("number", member.get("number"));//编码与实体一致
                        routeMember.set("shownumber", member.get("shownumber"));
                        routeMember.set("shortname", member.get("shortname"));
                        routeMember.set("name", member.get("name"));
                        saveList.add(routeMember);
                    } else {
                        //更新名称
                        routeMember.set("name", member.get("name"));
                        // Existing copies only get the current name and the shared modification
                        // time; their position and sequence are left unchanged.
                        routeMember.set("modifytime", now);
                    }
                }
                //保存新增及更新的成员
                NoShareDimMemberSaveServiceHelper.saveMembers(dimType,  saveList);
                // New members and updated existing members are saved in two calls, the second with
                // the extra false argument.
                NoShareDimMemberSaveServiceHelper.saveMembers(dimType,  existRouteMap.values(), false);
                // Clearing both collections lets the next batch start empty; saveList would
                // otherwise be saved again.
                saveList.clear();
                existRouteMap.clear();//垃圾回收
        });

    }

    /**
     * Throws when the number, compared case-insensitively, already belongs to a view group of the
     * Route dimension that was created for a different entity dimension; matches within the same
     * entity dimension are allowed.
     */
    protected static void checkHasNumber(EpbsModelCache modelCache, Map<String, Long> lowerCaseNumberMap, long viewGpId, String number){
        // The map value is the view group id of the existing member, not a view id, despite the
        // variable name.
        Long memberViewId = lowerCaseNumberMap.get(number.toLowerCase());
        if(memberViewId != null){
            ViewBean viewBean = null;
            // A view group the cache cannot resolve is treated as no conflict instead of failing
            // the copy.
            try{
                viewBean = modelCache.getViewById(memberViewId);
            }catch (KDBizException ignored){
            }

            if(viewBean != null){
                long memberDimensionId = viewBean.getEntityDimensionId();
                // Conflict rule: the entity dimension recorded on the existing group differs from
                // the one recorded on the current group.
                if(memberDimensionId != modelCache.getViewById(viewGpId).getEntityDimensionId()){
                    // The entity dimension's member tree is queried by the exact number to name
                    // the conflicting view group in the message.
                    DynamicObject existDy = QueryServiceHelper.queryOne(modelCache.getDimTypeByDimensionId(memberDimensionId).getMemberTreemodel(),
                            "viewgp.name",new QFilter("number", "=", number).toArray());
                    if(existDy != null){
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的视图组“%2$s”开启了合并抵销，且存在编码（不区分大小写）为“%3$s”的成员，开启合并抵销的不同主体视图组成员编码不允许重复。",
                                        "ConsolidationServiceHelper_5", "epm-epbs-business"), modelCache.getDimensionById(memberDimensionId).getNameString()
                                , existDy.getString("viewgp.name"), number));
                    }else{
                        // When that exact-number query finds nothing, the message names only the
                        // dimension and the number.
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的视图组开启了合并抵销，且存在编码（不区分大小写）为“%2$s”的成员，开启合并抵销的不同主体视图组成员编码不允许重复。",
                                        "ConsolidationServiceHelper_6", "epm-epbs-business"), modelCache.getDimensionById(memberDimensionId).getNameString()
                                , number));
                    }
                }
            }
        }
    }

    /**
     * Looks up or creates, by number or short number within the model, the companion dimension of
     * the given type for an entity dimension, always resetting its name to the localized prefix
     * plus the entity name; a found dimension of another type is an error.
     */
    private static DynamicObject createFromEntityDimension(EpbsModelCache modelCache, long entityDimensionId, DimTypeEnum dimTypeEnum) {
        DimensionBean entityDimension = modelCache.getDimensionById(entityDimensionId);
        // For the From type and entity number "Entity" the companion number is "FromEntity".
        String fromDimensionNumber = dimTypeEnum.name() + entityDimension.getNumber();
        // A dimension whose number or short number equals this value counts as a match, so a short
        // number clash is caught too.
        QFilter qFilter = new QFilter("model", "=", modelCache.getModel().getId())
                .and(new QFilter("number", "=", fromDimensionNumber)
                .or("shortnumber", "=", fromDimensionNumber));
        DynamicObject fromEntityDimension = BusinessDataServiceHelper.loadSingle(modelCache.getMetaDataEntity("epbs_dimension")
                , "id,number,name,dtypeid", qFilter.toArray());
        // Only the name field is loaded; its locale map is changed in place to build the new name.
        DynamicObject entityDimensionDy = BusinessDataServiceHelper.loadSingle(entityDimension.getId(), modelCache.getMetaDataEntity("epbs_dimension"), "name");
        ILocaleString name = entityDimensionDy.getLocaleString("name");
        ILocaleString resNamelocale = ResManager.getLocaleString("来源", "DimensionViewServiceHelper_2", "epm-epbs-business");
        for(Map.Entry<String, String> en : name.entrySet()){
            String prefix = resNamelocale.get(en.getKey());
            // For a locale the resource has no text for, the enum name is used as prefix, e.g.
            // "From" plus the entity name.
            prefix = prefix != null ? prefix : dimTypeEnum.name();
            name.put(en.getKey(), prefix + en.getValue());
        }
        // An existing dimension with this number but another dimension type cannot be reused, so
        // creation is refused.
        if (fromEntityDimension != null && DimTypeCacheHelper.get().getDimTypeById(fromEntityDimension.getLong("dtypeid_id")).getDimTypeEnum() != dimTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码或简码为“%s”的维度已存在，请删除后再试。",
                    "ConsolidationServiceHelper_4", "epm-epbs-business"), fromDimensionNumber));
        }
        if (fromEntityDimension == null) {
            // The short number is built from the type's short number and the entity short number,
            // and must not belong to a dimension of another type either.
            String shortNumber = dimTypeEnum.getShortNumber() + entityDimension.getShortNumber();
            DynamicObject dim = BusinessDataServiceHelper.loadSingle(
                    modelCache.getMetaDataEntity("epbs_dimension"), "id,number,dtypeid",
                    new QFilter("model", "=", modelCache.getModel().getId())
                            .and(new QFilter("number", "=", shortNumber)
                                    .or("shortnumber", "=", shortNumber))
                            .toArray());
            if (dim != null && DimTypeCacheHelper.get().getDimTypeById(dim.getLong("dtypeid_id")).getDimTypeEnum() != dimTypeEnum) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码或简码为“%s”的维度已存在，请删除后再试。",
                        "ConsolidationServiceHelper_4", "epm-epbs-business"), shortNumber));
            }
            // A new record is filled with the derived number, short number and prefixed name and
            // bound to the model.
            fromEntityDimension = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_dimension"));
            fromEntityDimension.set("number", fromDimensionNumber);
            fromEntityDimension.set("name", name);
            fromEntityDimension.set("shortnumber", shortNumber);
            // Type "3" and the system-dimension flag are fixed for every companion dimension
            // created here.
            fromEntityDimension.set("type", "3");
            fromEntityDimension.set("issysdimension", "1");
            fromEntityDimension.set("model", modelCache.getModel().getId());
            DimTypeBean dimType = DimTypeCacheHelper.get().getDimType(modelCache.getModel().getSrcAppNum(), dimTypeEnum);
            // The dimension type is resolved for the model's source application; if none is found,
            // dtypeid is left unset.
            if (dimType != null){
                fromEntityDimension.set("dtypeid", dimType.getId());
            }
            DimensionServiceHelper.saveData(fromEntityDimension);
        }else{
            // An existing dimension of the right type only has its name refreshed and saved.
            fromEntityDimension.set("name", name);
            SaveServiceHelper.save(new DynamicObject[]{fromEntityDimension});
        }
        // The returned object may come from either branch, which is why callers reload it by id.
        return fromEntityDimension;
    }

}
