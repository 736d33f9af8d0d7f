package kd.epm.epbs.business.permission.data;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data permission lookups.
 */
public class DataPermServiceHelper {

    private DataPermServiceHelper() {
    }

    /** The user's role bindings, each with its role id under "role_id". */
    public static DynamicObjectCollection queryRole(long userId) {
        return QueryServiceHelper.query("perm_userrole", "role_id", new QFilter("user", "=", userId).toArray());
    }
}
