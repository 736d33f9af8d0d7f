// Stand-in for the host's save service: insert-or-update into the in-memory entity store.
package kd.bos.servicehelper.operation;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        return EntityStore.get().save(objs);
    }

    public static void update(DynamicObject[] objs) {
        EntityStore.get().save(objs);
    }

    public static void update(DynamicObject obj) {
        EntityStore.get().save(new DynamicObject[] {obj});
    }
}
