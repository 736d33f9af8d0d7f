// Stand-in for the host's business data service: new, load and cached load of whole entity rows from the
// in-memory entity store (copies; changes reach the store only through save).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityStore.get().type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.get().find(entity, pk);
    }

    /**
     * selectProperties is ignored here and in the other overloads that take it, so whole rows are
     * always returned, whereas the platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.get().select(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is kept in this stub: every call reads the in-memory store again through
     * loadSingle, whereas the platform may answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.get().select(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page of the rows: page pageIndex (from 0) of pageSize rows. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = EntityStore.get().select(entity, filters, orderBy);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = EntityStore.get().find(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.get().select(entity, filters, null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** The selected properties are not narrowed here: whole rows are given. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, EntityStore.get().type(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
