// Stand-in for the host's permission service. Direct function permissions are perm_userperm rows (user, dimtype,
// org = the dimension object, entry rows of entitytype and permitem). Users also get roles per isolation object
// in entity perm_userrole (user, role, org, dimtype = the dimension's table, e.g. epbs_model); roles get function
// items in table t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid). A user holds a function
// item on an object when it is granted directly, or one of the user's roles on that object (any object for
// DIM_NULL) holds it.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    private static final String DIM_NULL = "DIM_NULL";

    private static String table(String dimType) {
        return "DIM_EPBS_MODEL".equals(dimType) ? "epbs_model" : dimType;
    }

    /**
     * The role grant table is created here on first use in case it does not exist yet; on the
     * platform it already belongs to the permission schema.
     */
    private static void ensureTable() {
        Database.execute("create table if not exists t_perm_rolepermdetial (froleid varchar(64), fbizappid varchar(64), "
                + "fentitytypeid varchar(64), fpermitemid varchar(64))", null);
    }

    /** The user's roles on the object (on any object for DIM_NULL). */
    private static Set<String> roles(long userId, String dimType, long dimId) {
        QFilter f = new QFilter("user", "=", userId);
        if (!DIM_NULL.equals(dimType)) {
            f.and("dimtype", "=", table(dimType));
            f.and("org", "=", dimId);
        }
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role", f.toArray())) {
            roles.add(row.getString("role"));
        }
        return roles;
    }

    /** 1 when the user holds the function item of the entity in the app on the object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entity, String permItem) {
        QFilter direct = new QFilter("user", "=", userId);
        direct.and("dimtype", "=", dimType);
        direct.and("org", "=", dimId);
        direct.and("entryentity.entitytype.number", "=", entity);
        direct.and("entryentity.permitem.id", "=", permItem);
        if (QueryServiceHelper.exists("perm_userperm", direct.toArray())) {
            return 1;
        }
        ensureTable();
        for (String role : roles(userId, dimType, dimId)) {
            boolean has = Database.query("select 1 from t_perm_rolepermdetial where froleid = ? and fbizappid = ? "
                    + "and fentitytypeid = ? and fpermitemid = ?", new Object[] {role, appId, entity, permItem}, rs -> rs.next());
            if (has) {
                return 1;
            }
        }
        return 0;
    }

    /** The objects of the dimension the user has any role on; all objects for DIM_NULL when the user has a role. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        QFilter f = new QFilter("user", "=", userId);
        if (DIM_NULL.equals(dimType)) {
            return new HasPermDimObjResult(QueryServiceHelper.exists("perm_userrole", f.toArray()), new ArrayList<>());
        }
        f.and("dimtype", "=", table(dimType));
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "org", f.toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermDimObjResult(false, new ArrayList<>(orgs));
    }

    /** Grants (add) or revokes function items of a role: app id to entity to item ids. */
    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> perms, boolean add,
                                          StringBuilder message) {
        ensureTable();
        perms.forEach((app, entities) -> entities.forEach((entity, items) -> {
            for (String item : items) {
                Object[] key = {roleId, app, entity, item};
                Database.execute("delete from t_perm_rolepermdetial where froleid = ? and fbizappid = ? and "
                        + "fentitytypeid = ? and fpermitemid = ?", key);
                if (add) {
                    Database.execute("insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) "
                            + "values (?, ?, ?, ?)", key);
                }
            }
        }));
    }

    /** Binds (add) or unbinds users to a role on objects of a dimension table: user id to object ids. */
    public static void roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userOrgs, Object includeSub,
                                         boolean add) {
        // includeSub is ignored in this stub, so only the listed objects are bound, while the
        // platform can also bind their subordinate objects.
        List<DynamicObject> rows = new ArrayList<>();
        userOrgs.forEach((user, orgs) -> {
            for (Long org : orgs) {
                QFilter f = new QFilter("user", "=", user);
                f.and("role", "=", roleId);
                f.and("org", "=", org);
                f.and("dimtype", "=", dimType);
                DeleteServiceHelper.delete("perm_userrole", f.toArray());
                if (add) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                    row.set("user", user);
                    row.set("role", roleId);
                    row.set("org", org);
                    row.set("dimtype", dimType);
                    rows.add(row);
                }
            }
        });
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
