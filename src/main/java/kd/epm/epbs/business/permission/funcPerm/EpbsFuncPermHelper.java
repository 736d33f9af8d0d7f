/*
 * Keeps a role's function-permission items in line with the items registered for an app, binds
 * users and user groups to a role under model and org dimensions, deletes a model's permission
 * records, and checks function permission for the current user. upgradeModelRolePermItem reads the
 * items the role already holds, using a query chosen by isRolePermTableNew. It diffs them against
 * the "form&item" map from getPermItems, revokes the extras and passes the rest to grantPermItems.
 * appendEbpsPermItem2FuncRole uses the same grant path for a fixed subset of forms. The methods
 * that change user-group or model permission records clear the permission cache afterwards, so
 * later checks see the new bindings.
 */
package kd.epm.epbs.business.permission.funcPerm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.IAppType;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.PermCtrlTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 功能权限辅助类（角色|权限项升级）
 *
 */
@ApiTest(value = "功能权限辅助类（角色|权限项升级）", feature = ApiTestFeatureEnum.PERMISSION)
public class EpbsFuncPermHelper {

    /**
     * This value is compared with an entity's permission dimension in isModelDimType and used as
     * the dimtype when deleting perm_userperm rows.
     */
    public static final String DIM_EPBS_MODEL = "DIM_EPBS_MODEL";
    public static final String DIM_EPBS_MODEL_ID = "3Y7TLY6RBS2M";
    /**
     * 表名
     */
    public static final String DIM_EPBS_MODEL_MAPPING = "epbs_model";
    /**
     * epbs管理员角色id
     */
    public static final String MODEL_ADMIN_ROLE_ID = "3VK4H5=JCWAD";

    /**
     * The result depends on whether t_perm_rolepermdetial has a froleid column, and it decides
     * whether role items are read from that table alone or joined through t_perm_roleperm.
     */
    public static Boolean isRolePermTableNew() {
        String existSql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('froleid')";
        return DB.query(DBRoute.basedata, existSql, ResultSet::next);
    }

    public static void upgradeModelRolePermItemWithEPBS() {
        upgradeModelRolePermItem(AppTypeEnum.EPBS, MODEL_ADMIN_ROLE_ID);
    }

    /**
     * 使用应用的全部权限项升级角色权限项
     *
     * @param appTypeEnum 应用类型枚举
     * @param roleId      角色ID
     */
    @ApiTestMethod(value = "升级角色权限项", test = false)
    public static void upgradeModelRolePermItem(
            @ApiTestParam("应用类型") IAppType appTypeEnum,
            @ApiTestParam("角色ID") String roleId) {
        // getPermItems builds a new map on each call, so the mutation done by the three-argument
        // overload affects no other caller.
        upgradeModelRolePermItem(appTypeEnum, roleId, getPermItems(appTypeEnum));
    }

    /**
     * 升级角色权限项：撤销多余的权限项，分配缺少的权限项
     *
     * @param appTypeEnum 应用枚举
     * @param roleId      角色ID
     * @param map         权限项
     */
    @ApiTestMethod(value = "升级角色权限项", test = false)
    public static void upgradeModelRolePermItem(
            @ApiTestParam("应用类型") IAppType appTypeEnum,
            @ApiTestParam("角色ID") String roleId,
            @ApiTestParam("权限项") Map<String, PermItemBean> map) {
        Boolean isNewPlatform = isRolePermTableNew();
        String appId = appTypeEnum.getId();

        // When the app type carries no id, the id is looked up from app metadata by app number.
        if (StringUtils.isEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appTypeEnum.getAppNum()).getAppId();
        }
        String selectSql;
        if (isNewPlatform) {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        } else {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }
        // needRm collects, per entity type, the item ids the role holds that are not in the
        // registered map.
        final Map<String, List<String>> needRm = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(PermItemHelper.class.getSimpleName(), DBRoute.basedata, selectSql,
                new Object[]{roleId, appId})) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                String fpermitemid = rs.getString("fpermitemid");
                String fentitytypeid = rs.getString("fentitytypeid");
                // Rows with a blank item or entity id are skipped, so they are neither revoked nor
                // matched.
                if (org.apache.commons.lang3.StringUtils.isAnyBlank(fpermitemid, fentitytypeid)) {
                    continue;
                }
                // remove both tests and consumes the key, so after the loop map holds only the
                // items the role lacks. Example: the role holds A&x and A&y and map has A&x and
                // B&z; needRm becomes {A: [y]} and map keeps only B&z. The caller's map is changed
                // in place.
                if (map.remove(fentitytypeid + '&' + fpermitemid) == null) {
                    needRm.computeIfAbsent(fentitytypeid, k -> new ArrayList<>(3)).add(fpermitemid);
                }
            }
        } catch (Exception e) {
            // Any failure while reading is rethrown as a business exception that carries the
            // original message.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("角色管理升级权限项错误：%s。", "EpbsFuncPermHelper_1", "epm-epbs-business",
                            new Object[0]), e.getMessage()));
        }
        if (!needRm.isEmpty()) {
            // 撤销多余的权限项
            PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, needRm), false, new StringBuilder());
        }
        // Nothing is granted when every registered item was already held.
        if (!map.isEmpty()) {
            grantPermItems(roleId, appId, map.values());
        }
    }

    /**
     * Grants the items to the role, grouped by target form.
     */
    private static void grantPermItems(String roleId, String appId, Collection<PermItemBean> items) {
        Map<String, List<String>> toAdd = new HashMap<>(16);
        // Items are grouped by target form id, which is the shape roleAssignFuncPerm takes under
        // the app id.
        items.forEach(a -> toAdd.computeIfAbsent(a.getTarFormId(), k -> new ArrayList<>(3)).add(a.getPermItemId()));
        PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, toAdd), true, new StringBuilder());
    }

    /**
     * 分配或移除用户于角色
     *
     * @param assignInfo 用户2体系
     * @param isAdd      是否分配还是移除
     */
    @ApiTestMethod(value = "分配或移除用户于EPBS角色", test = false)
    public static void roleAssignUserWithEpbs(
            @ApiTestParam("用户2体系") Map<Long, List<Long>> assignInfo,
            @ApiTestParam("是否分配还是移除") boolean isAdd) {

        // The same user mapping is applied twice, once under the epbs_model dimension and once
        // under bos_org, with the same add or remove direction.
        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING, assignInfo, null, isAdd);
        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, "bos_org", assignInfo, null, isAdd);
    }

    /**
     * 分配和移除用户组于EPBS角色
     *
     * @param oldUserGroupIds 移除用户组
     * @param newUserGroupIds 新增用户组
     */
    @ApiTestMethod(value = "分配和移除用户组于EPBS角色", test = false)
    public static void roleAssignUserGroupWithEpbs(
            @ApiTestParam("体系ID") long modelId,
            @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
            @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds) {
        // 处理用户组数据权限
        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING);
        // As with users, groups are synced under both the epbs_model and bos_org dimensions.
        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, "bos_org");
    }

    /**
     * 分配和移除用户组于角色自定义
     *
     * @param oldUserGroupIds 移除用户组
     * @param newUserGroupIds 新增用户组
     */
    @ApiTestMethod(value = "分配和移除用户组于自定义角色", test = false)
    public static void roleAssignUserGroup(
            @ApiTestParam("体系ID") long modelId,
            @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
            @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds,
            @ApiTestParam("角色ID") String roleId,
            @ApiTestParam("隔离维度") String dimtype) {

        // Only the difference between the two sets is acted on, and groups present in both are
        // left alone. Example: old {1, 2} and new {2, 3} delete the binding for 1 and add one for
        // 3.
        Set<Long> removedGroupIds = new HashSet<>(oldUserGroupIds);
        removedGroupIds.removeAll(newUserGroupIds);
        if (!removedGroupIds.isEmpty()) {
            QFilter qFilter = new QFilter("role", "=", roleId)
                    .and("dimid", "=", modelId)
                    .and("usrgrpid", "in", removedGroupIds)
                    .and("dimtype", "=", dimtype);
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
        }

        Set<Long> addedGroupIds = new HashSet<>(newUserGroupIds);
        addedGroupIds.removeAll(oldUserGroupIds);
        if (!addedGroupIds.isEmpty()) {
            // A group already bound to this model and dimension under this role is not saved
            // again.
            Set<Long> boundGroupIds = QueryServiceHelper.query("perm_usrgrprole",
                            "usrgrpid",
                            new QFilter("role", "=", roleId)
                                    .and("dimid", "=", modelId)
                                    .and("usrgrpid", "in", addedGroupIds)
                                    .and("dimtype", "=", dimtype).toArray())
                    .stream().map(t -> t.getLong("usrgrpid")).collect(Collectors.toSet());
            // Groups already bound are dropped so that repeated calls do not save duplicate
            // bindings.
            if (CollectionUtils.isNotEmpty(boundGroupIds)) {
                addedGroupIds.removeAll(boundGroupIds);
            }
        }
        // When addedGroupIds is empty, no objects are built and nothing is saved, but the cache is
        // still cleared below.
        List<DynamicObject> usrGrpDys = addedGroupIds.stream()
                .map(usrGrpId -> {
                    DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
                    saveObj.set("dimtype", dimtype);
                    saveObj.set("dimid", modelId);
                    // New bindings are saved with includesub set to 0.
                    saveObj.set("includesub", 0);
                    saveObj.set("usrgrpid", usrGrpId);
                    saveObj.set("role", roleId);
                    return saveObj;
                })
                .collect(Collectors.toList());
        if (!usrGrpDys.isEmpty()) {
            SaveServiceHelper.save(usrGrpDys.toArray(new DynamicObject[0]));
        }
        // 清理缓存
        CacheMrg.clearAllCache();
    }

    /**
     * 删除指定体系所有的权限
     *
     * @param modelIds 体系ID集合
     */
    public static void removeAllPermOfModel(Collection<Long> modelIds) {
        // All three deletes and the cache clear run inside one TXUtils.requiresNew callback tagged
        // "deleteperm".
        TXUtils.requiresNew("deleteperm", tag -> {
            QFilter qFilter = new QFilter("dimid", "in", modelIds)
                    .and("dimtype", "=", DIM_EPBS_MODEL_MAPPING);
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
            QFilter qf = new QFilter("org", "in", modelIds)
                    .and("dimtype", "=", DIM_EPBS_MODEL_MAPPING);
            // User-role rows are matched by org rather than dimid, with the same epbs_model
            // dimtype.
            DeleteServiceHelper.delete("perm_userrole", qf.toArray());
            QFilter qcf = new QFilter("org", "in", modelIds);
            // User-permission rows use DIM_EPBS_MODEL as dimtype, not the epbs_model mapping value
            // used for the two deletes above.
            qcf.and("dimtype", "=", DIM_EPBS_MODEL);
            DeleteServiceHelper.delete("perm_userperm", qcf.toArray());
            // 清理缓存
            CacheMrg.clearAllCache();
        });
    }

    public static boolean isModelDimType(IFormView view) {
        String formId;
        // For list views the bill form id is checked rather than the list's own form id.
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
            formId = parameter.getBillFormId();
        } else {
            formId = view.getFormShowParameter().getFormId();
        }
        return isModelDimType(formId);
    }

    public static boolean isModelDimType(String formId) {
        // True only when the entity's permission dimension equals DIM_EPBS_MODEL.
        return DIM_EPBS_MODEL.equals(EntityMetadataCache.getPermissionControlType(formId).getDimension());
    }

    /**
     * 获取全部的权限项 map<实体标识&权限项标识，权限项>
     *
     * @param appTypeEnum 应用类型
     * @return 权限项
     */
    public static Map<String, PermItemBean> getPermItems(IAppType appTypeEnum) {
        PermItemListRegister register = PropRegisterFactory.createInstance(PermItemListRegister.class);
        Map<String, PermItemBean> map = new HashMap<>(64);
        // Registered items are flattened into one map keyed "targetForm&permItem"; an item with a
        // key already seen replaces the earlier one.
        register.getResult(appTypeEnum.getAppNum()).values()
                .forEach(a -> a.values().forEach(b -> map.put(b.getTarFormId() + '&' + b.getPermItemId(), b)));
        return map;
    }

    public static void assignModelAdminPerm(Long modelId, Map<String, Map<String, List<Long>>> addApp2User,
                                            Map<String, Map<String, List<Long>>> rmApp2User, Collection<String> appNums,
                                            BizAdminTypeEnum adminTypeEnum) {
        // Apps without a configured default role id are skipped.
        for (String appNum : appNums) {
            String roleId = ConfigurationContext.INSTANCE.loadProp(appNum,
                    AppConfigPropEnum.MODEL_DEFAULT_ROLE_ID);
            if (StringUtils.isNotEmpty(roleId)) {
                ModelAdminAssignBean modelAdminBean = new ModelAdminAssignBean(modelId,
                        addApp2User.getOrDefault(appNum, Collections.emptyMap()),
                        rmApp2User.getOrDefault(appNum, Collections.emptyMap()));
                // The model-dimension assignment happens only for the EPBS_MODEL admin type, while
                // the bos_org assignment is made for every app with a role id.
                if (adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL) {
                    modelAdminBean.assignRoleWithModelDimType(roleId);//EPBS
                }
                modelAdminBean.assignRole(roleId, "bos_org");//BOS
            }
        }
    }

    public static boolean checkQueryPerm(long modelId, String appnum, String entityNum) {
        // Uses the query permission item from ModelF7ParamContext.
        return check(modelId, appnum, entityNum, ModelF7ParamContext.QUERY_PERM_ITEM);
    }

    /**
     * 功能权限控制-校验
     *
     * @param modelId    体系ID
     * @param appnum     应用编码
     * @param entityNum  实体标识
     * @param permItemId 权限项ID
     * @return 是否有权限
     */
    public static boolean check(long modelId, String appnum, String entityNum, String permItemId) {
        String dimtypeId = PermCtrlTypeEnum.DIM_NULL.name();
        PermCtrlTypeEnum permCtrlTypeEnum = PermCtrlTypeEnum.getByAppNum(appnum);
        // The dimension type comes from the app number, and falls back to the DIM_NULL name when
        // no enum matches.
        dimtypeId = permCtrlTypeEnum != null ? permCtrlTypeEnum.name() : dimtypeId;

        if (StringUtils.isNotEmpty(entityNum)) {
            // 实体不为空-确定实体是否使用功能权限进行控制，若不是返回false
            PermissionControlType controlType = EntityMetadataCache.getPermissionControlType(entityNum);
            // An entity not controlled by function permission always yields false.
            if (controlType.isControlFunction()) {
                int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        dimtypeId, modelId,
                        AppMetadataCache.getAppInfo(appnum).getId(), entityNum, permItemId);
                // A result of 0 means no permission, and any other value counts as permitted.
                if (permission == 0) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // 获取有权限的体系
            HasPermDimObjResult objs = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), dimtypeId);
            return objs.hasAllDimObjPerm() || CollectionUtils.isNotEmpty(objs.getHasPermDimObjs());
        }
    }

    /**
     * 将EPBS平台权限项追加到自定义安全校验平台中
     *
     * @param roleId 角色ID
     */
    public static void appendEbpsPermItem2FuncRole(String roleId) {
        Set<String> epbsPermFormIds = Sets.newHashSet( //epbs应用追加新的权限项，自定义安全角色自动追加该权限项
                "epbs_dataperm_rolelist", "epbs_usergroup_user", "epbs_model_manager",
                "epbs_param_setlist"
        );
        Map<String, PermItemBean> map = getPermItems(AppTypeEnum.EPBS);
        // The part before & is the target form id. Only the four listed forms are kept and then
        // granted to the role, leaving its other items of this app in place.
        map = map.entrySet().stream()
                .filter(e -> epbsPermFormIds.contains(e.getKey().split("&")[0]))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        String appId = AppTypeEnum.EPBS.getId();
        // The app id falls back to metadata lookup by app number, as in the upgrade method.
        if (StringUtils.isEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(AppTypeEnum.EPBS.getAppNum()).getAppId();
        }
        // Only grants are made here and nothing is revoked, so the role's other items stay.
        if (!map.isEmpty()) {
            grantPermItems(roleId, appId, map.values());
        }
    }
}
