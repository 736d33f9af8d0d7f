// Stand-in for the host's log ORM: log rows kept in the in-memory entity store by entity number.
package kd.bos.logorm;

import java.util.List;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> objs) {
        return EntityStore.get().save(objs.toArray(new DynamicObject[0]));
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int offset) {
        return query(entity, fields, filters, null, limit, offset);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int limit, int offset) {
        DynamicObjectCollection all = EntityStore.get().query(entity, fields, filters, orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(offset, 0); i < all.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public int delete(String entity, QFilter[] filters) {
        return EntityStore.get().delete(entity, filters);
    }
}
