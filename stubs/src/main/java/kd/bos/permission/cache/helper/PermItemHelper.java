// Stand-in for the host's permission item helper: item names from the seeded entity perm_permitem (id, name).
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermItemHelper {

    public static String getPermItemNameById(String permItemId) {
        DynamicObject row = QueryServiceHelper.queryOne("perm_permitem", "name", new QFilter("id", "=", permItemId).toArray());
        return row == null ? permItemId : row.getString("name");
    }
}
