package kd.epm.epbs.common.user;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads and writes the current user's remembered selections (epbs_usermemory rows: user, app
 * number, form, entry field, model).
 */
public class UserMemoryService {

    private static final String ENTITY = "epbs_usermemory";

    public static UserMemoryService create() {
        return new UserMemoryService();
    }

    private static QFilter filter(UserMemoryProp prop) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("appnum", "=", prop.getAppNum());
        filter.and("formid", "=", prop.getFormId());
        filter.and("keyfield", "=", prop.getTree() == null ? "" : prop.getTree().getKeyField());
        return filter;
    }

    /**
     * Fills the bean with the remembered model when one is remembered and, given model ids, is
     * among them; tells whether it was found.
     */
    public boolean query(UserMemoryBean bean, Collection<Long> modelIds) {
        QFilter filter = filter(bean.getProp());
        if (modelIds != null) {
            filter.and("model", "in", modelIds);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "model", filter.toArray(), "modifytime desc");
        if (rows.length == 0) {
            return false;
        }
        bean.setModelId(rows[0].getLong("model"));
        return true;
    }

    /** Remembers the bean's model, replacing what was remembered at the same place. */
    public void save(UserMemoryBean bean) {
        UserMemoryProp prop = bean.getProp();
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY,
                "id,user,appnum,formid,keyfield,model,modifytime", filter(prop).toArray());
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("appnum", prop.getAppNum());
        row.set("formid", prop.getFormId());
        row.set("keyfield", prop.getTree() == null ? "" : prop.getTree().getKeyField());
        row.set("model", bean.getModelId());
        row.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
