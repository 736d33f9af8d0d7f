/*
 * Copies each exported record, property by property, into a new record of the import model's
 * entity under a new id. It rewrites the record's references through the shared old-to-new id map
 * and saves the batch in one call. genOldNewIds and doAction share that map through the import
 * context. The context must be a ModelImportContext, because getImportContext casts it.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.common.util.IDUtils;

/**
 * Imports exported records of one entity (named by its template key) into the context's model as new records.
 * Each record gets a new id, kept in the context's old-to-new map under the model's entity, so that records
 * imported later can point at it. A reference is a property named after the template entity it points at
 * ("model", "bizmodel", "dimension"): it is pointed at the new record when that entity's map has the old id.
 * Give every action of an import its ids (genOldNewIds) before the first doAction, so references find them.
 */
public class BaseImportAction {

    private final ModelContext context;
    private final String entityKey;
    private final DynamicObject[] dynamicObjects;

    public BaseImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        this.context = context;
        this.entityKey = entityKey;
        this.dynamicObjects = dynamicObjects;
    }

    public ModelImportContext getImportContext() {
        return (ModelImportContext) context;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** The model's own entity that the records go to. */
    protected String getEntity() {
        return context.getModelCache().getMetaDataEntity(entityKey);
    }

    /** A new id for each record, once. */
    public void genOldNewIds() {
        // The map is kept per model entity, not per template key, and is created on first use.
        Map<Long, Long> ids = getImportContext().getOldNewIdMap().computeIfAbsent(getEntity(), k -> new HashMap<>(16));
        for (DynamicObject dy : dynamicObjects) {
            // computeIfAbsent keeps an id already given, so calling this again, as doAction does,
            // changes nothing: old id 100 keeps the new id it got first.
            ids.computeIfAbsent(dy.getLong("id"), k -> DB.genGlobalLongId());
        }
    }

    /** Saves the records as new records of the model. */
    public void doAction() {
        genOldNewIds();
        Map<Long, Long> ids = getImportContext().getOldNewIdMap().get(getEntity());
        List<DynamicObject> newDys = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(getEntity());
            for (IDataEntityProperty p : dy.getDataEntityType().getProperties()) {
                // Values are copied by property name from the exported record's type; the id and
                // the references are replaced afterwards.
                newDy.set(p.getName(), dy.get(p.getName()));
            }
            newDy.set("id", ids.get(dy.getLong("id")));
            setExtInfo(newDy);
            newDys.add(newDy);
        }
        SaveServiceHelper.save(newDys.toArray(new DynamicObject[0]));
    }

    /** Points the references at the imported records. */
    protected void setExtInfo(DynamicObject newDy) {
        ModelImportContext importContext = getImportContext();
        for (IDataEntityProperty p : newDy.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            // The property name, prefixed with epbs_, names its template entity. A property with
            // no map under that entity is left alone, and its value is never read as a long,
            // because the null check comes first.
            Map<Long, Long> ids = importContext.getOldNewIdMap().get(context.getModelCache().getMetaDataEntity("epbs_" + name));
            // Only an id imported in this import is replaced: bizmodel 100 mapped to 900 becomes
            // 900. An unmapped id, or one that IDUtils.isNotNull rejects, keeps its old value.
            if (ids != null && IDUtils.isNotNull(newDy.getLong(name)) && ids.containsKey(newDy.getLong(name))) {
                newDy.set(name, ids.get(newDy.getLong(name)));
            }
        }
    }
}
