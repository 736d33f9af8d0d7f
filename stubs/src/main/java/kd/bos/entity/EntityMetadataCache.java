// Stand-in for the host's entity metadata cache: entity types from the in-memory store.
package kd.bos.entity;

import host.EntityStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityStore.get().type(entity);
    }

    /**
     * The form's permission control, from the seeded entity bos_formmeta (number, ctrlfunction, dimension,
     * publishapps as comma-separated app ids); a form not seeded is not controlled.
     */
    public static PermissionControlType getPermissionControlType(String formId) {
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_formmeta",
                "ctrlfunction,dimension,publishapps", new kd.bos.orm.query.QFilter("number", "=", formId).toArray());
        if (row == null) {
            return new PermissionControlType(false, null, java.util.Collections.emptyList());
        }
        String apps = row.getString("publishapps");
        return new PermissionControlType(row.getBoolean("ctrlfunction"), row.getString("dimension"),
                apps == null || apps.isEmpty() ? java.util.Collections.emptyList() : java.util.Arrays.asList(apps.split(",")));
    }
}
