/*
 * Static lookups for data permissions. `queryRole` finds role assignments in one query that
 * matches either a direct user row or a user-group row for one of the user's groups.
 */
package kd.epm.epbs.business.permission.data;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

/**
 * Data permission lookups.
 */
public class DataPermServiceHelper {

    private DataPermServiceHelper() {
    }

    /**
     * The data permission role assignments (entity epbs_dataperm_roleuser) of the user, made to the user or to
     * one of the user's groups; each row has its role id under "role_id".
     */
    public static DynamicObjectCollection queryRole(long userId) {
        Set<Long> groups = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
        // Drops the user's own id from the set, so the group branch matches only group ids; direct
        // rows come from the first branch.
        groups.remove(userId);
        QFilter byUser = new QFilter("usertype", "=", ModelUserTypeEnum.USER.getType());
        byUser.and("user", "=", userId);
        QFilter byGroup = new QFilter("usertype", "=", ModelUserTypeEnum.USER_GROUP.getType());
        byGroup.and("user", "in", groups);
        // The two branches are OR-ed into one filter, so a role given both directly and through a
        // group appears once per assignment row.
        return QueryServiceHelper.query("epbs_dataperm_roleuser", "role_id", new QFilter[] {byUser.or(byGroup)});
    }
}
