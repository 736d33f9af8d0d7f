/*
 * Writes function-permission logs when roles are enabled or disabled. One entry point takes number
 * and name pairs directly; the other looks up number and name by role id in perm_role and then
 * passes them on. Every record uses a fixed model id and is saved through FunctionPermLogHelper's
 * batch insert.
 */
package kd.epm.epbs.business.log.funperm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.Pair;

public class RoleStatusChangeHandler{

    /**
     * Recorded as the model id of every role status log.
     */
    public final static Long RoleModelId = 17299999999L;
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(RoleStatusChangeHandler.class);

    /**
     * 处理角色启用或禁用日志
     * @param numberAndNames ：number和name
     */
    public static void logHandler(String appId, Collection<Pair<String, String>> numberAndNames,boolean isEnable ){
        // Null or empty input writes nothing.
        if (CollectionUtils.isEmpty(numberAndNames)) {
            return;
        }
        List<DynamicObject>  logs = Lists.newArrayListWithCapacity(numberAndNames.size());
        String operateName = isEnable ? FunctionPermLogMultiLangEnum.ROLE_ENABLE.getOperateName() : FunctionPermLogMultiLangEnum.ROLE_DISABLE.getOperateName();
        for (Pair<String, String> pair:numberAndNames){
            // p1 is taken as the role number and p2 as the role name, and each pair becomes one
            // log.
            DynamicObject log = FunctionPermLogHelper.newRolePermLog(RoleModelId,pair.p1,pair.p2,operateName,appId);
            logs.add(log);
        }
        // Only KDException is caught and logged; any other exception reaches the caller.
        try{
            FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        }
        catch (KDException e){
            log.error(e);
        }
    }

    /**
     * 按角色id查询编码和名称后，处理角色启用或禁用日志
     */
    public static void logHandler(Collection<Object> roleIds, boolean isEnable,String appId){
        // Null or empty ids skip the query entirely.
        if (!CollectionUtils.isEmpty(roleIds)) {
            // Ids with no perm_role row add no pair; if none match, the inner handler returns on
            // the empty list.
            List<Pair<String,String>> numberAndNames = QueryServiceHelper.query("perm_role","number,name",
                    new QFilter[]{new QFilter("id","in",roleIds)})
                    .stream().map(e -> Pair.onePair(e.getString("number"), e.getString("name"))).collect(Collectors.toList());
            logHandler(appId,numberAndNames,isEnable);
        }

    }
}
