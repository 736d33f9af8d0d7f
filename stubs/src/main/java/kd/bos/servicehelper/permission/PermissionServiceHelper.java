// Stand-in for the host's permission service: function permissions are perm_userperm rows of the entity store
// (user, dimtype, org = the dimension object, entry rows of entitytype and permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission item on the entity for that dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("dimtype", "=", dimType);
        filter.and("org", "=", dimId);
        filter.and("entryentity.entitytype.number", "=", entityNum);
        filter.and("entryentity.permitem.id", "=", permItemId);
        return QueryServiceHelper.exists("perm_userperm", filter.toArray()) ? 1 : 0;
    }
}
