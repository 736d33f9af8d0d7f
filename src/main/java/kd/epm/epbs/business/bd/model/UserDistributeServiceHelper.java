/*
 * Reads the group membership of one user from epbs_usergroup_user in a single query.
 */
package kd.epm.epbs.business.bd.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** User-group membership as kept in epbs_usergroup_user (a "usergroup" and a "user" per row). */
public class UserDistributeServiceHelper {

    /** The ids of the groups the user belongs to, and the user's own id (permissions name either). */
    public static Set<Long> queryGroupIdsWithUser2UserId(long userId) {
        // Insertion-ordered, so group ids come in query order with the user's id last. For user 7
        // in groups 3 and 5 the result is 3, 5, 7, and an id that repeats is kept once.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_usergroup_user", "usergroup",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(row.getLong("usergroup"));
        }
        ids.add(userId);
        return ids;
    }
}
