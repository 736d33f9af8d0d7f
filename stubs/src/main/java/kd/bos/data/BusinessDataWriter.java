// Stand-in for the host's direct business data writer: saves rows of a type into the in-memory entity store.
package kd.bos.data;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return EntityStore.get().save(objs);
    }
}
