/*
 * Reads, creates and removes links between data-permission roles and users or user groups in the
 * epbs_dataperm_roleuser entity. assignUserOrUserGpToRole loads the existing links of one user
 * type for the affected roles. It then works out which links to drop and which to add, and hands
 * both lists to save. save issues the deletions and then the inserts inside a single
 * TXUtils.requiresNew callback.
 */
package kd.epm.epbs.business.permission.assign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * @Description   数据权限角色 用户或用户组 配置服务
 */
public class DataRoleAssignUserOrUserGpService {


    /**
     * 获取赋权记录
     */
    public DynamicObjectCollection getHistoryAssignRecords(Collection<Long> roleIds, ModelUserTypeEnum userType) {
        // Only links of the given user type are loaded, so a reconciliation never removes records
        // of the other type.
        QFilter qFilter = new QFilter("role_id", "in", roleIds);
        qFilter.and("usertype", "=", userType.getType());
        return QueryServiceHelper.query("epbs_dataperm_roleuser", "id,usertype,user,role_id", qFilter.toArray());
    }

    protected void save(Collection<DynamicObject> saveList, Collection<Long> rmList) {
        // Removals are issued before the new links are saved, and both happen within the same
        // callback.
        TXUtils.requiresNew(tx-> {
            delete(new QFilter("id", "in", rmList));
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        });
    }

    public void delete(QFilter qFilter) {
        DeleteServiceHelper.delete("epbs_dataperm_roleuser", qFilter.toArray());
    }

    protected DynamicObject genAssignDy(Long roleId,Long user, ModelUserTypeEnum userType){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_roleuser");
        dy.set("role_id", roleId);
        dy.set("usertype", userType.getType());
        dy.set("user", user);
        return dy;
    }
    /**
     * 为角色分配或取消分配用户/用户组
     */
    public void assignUserOrUserGpToRole(Map<Long,Collection<Long>> assignUser,
                                         Map<Long,Collection<Long>> unAssignUser,
                                         ModelUserTypeEnum userType){
        // Every role named in either map is reconciled, and a null map counts as empty.
        Collection<Long> roleIds = new HashSet<>(16);
        assignUser = Optional.ofNullable(assignUser).orElseGet(() -> Collections.emptyMap());
        unAssignUser = Optional.ofNullable(unAssignUser).orElseGet(() -> Collections.emptyMap());
        roleIds.addAll(unAssignUser.keySet());
        roleIds.addAll(assignUser.keySet());
        //1.获取历史赋权信息
        Map<Long, List<DynamicObject>> roleAssigns = getHistoryAssignRecords(roleIds, userType)
                .stream().collect(Collectors.groupingBy(e -> e.getLong("role_id")));
        //2.生成需要保存的数据
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<Long> rmList = new ArrayList<>(2);
        Map<Long, Collection<Long>> finalAssignUser = assignUser;
        Map<Long, Collection<Long>> finalUnAssignUser = unAssignUser;
        roleIds.forEach(roleId -> {
            List<DynamicObject> dys = roleAssigns.get(roleId);
            // The lists are copied so that the removals below do not change the caller's
            // collections.
            Collection<Long> userIds = new ArrayList<>(finalAssignUser.get(roleId) == null ? Collections.emptyList() : finalAssignUser.get(roleId));
            Collection<Long> unUserIds = new ArrayList<>(finalUnAssignUser.get(roleId) == null ? Collections.emptyList() : finalUnAssignUser.get(roleId));
            if (CollectionUtils.isNotEmpty(dys)) {
                for (DynamicObject roleAssign : dys) {
                    Long userId = roleAssign.getLong("user");
                    // A user listed in both maps who already has a link loses that link and is not
                    // re-added.
                    if (unUserIds.contains(userId)) {
                        rmList.add(roleAssign.getLong("id"));
                    }
                    // An already linked user is dropped from the add list whether or not it is
                    // unassigned, so links are never duplicated. For example, if role 1 is linked
                    // to users 10 and 11, assigning [11,12] and unassigning [10] removes the link
                    // to 10 and adds only 12.
                    userIds.remove(userId);
                }
            }

            userIds.forEach(e-> saveList.add(genAssignDy(roleId, e, userType)));
        });
        // 3.保存数据
        save(saveList, rmList);

    }
}
