// Stand-in for the host's delete service: removes rows from the in-memory entity store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.EntityStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.get().delete(entity, filters);
    }

    public static int delete(String entity, Object[] pks) {
        return EntityStore.get().deleteByIds(entity, Arrays.asList(pks));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }
}
