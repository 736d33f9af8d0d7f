// Stand-in for the host's designer metadata store: forms are rows of the entity bos_formmeta (id, number, name;
// a deployed form also bizappid, bizunitid, parentid, modeltype and the keys of its controls and fields); a form's entity
// metadata has the form's id. The metadata of a deployed row is kept as written and read back as copies.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetadataDao {

    private static final Map<String, FormMetadata> FORMS = new HashMap<>();
    private static final Map<String, EntityMetadata> ENTITIES = new HashMap<>();

    private static DynamicObject row(String field, Object value) {
        return BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,number,name", new QFilter(field, "=", value).toArray());
    }

    /** True when a form of this number exists. */
    public static boolean checkNumber(String number) {
        return row("number", number) != null;
    }

    /** The id of the form (or of its entity, the same id) of this number; null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = row("number", number);
        return row == null ? null : row.getString("id");
    }

    /** A new copy of the form or entity metadata of this id; null when there is none. */
    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : row("id", id);
        if (row == null) {
            return null;
        }
        Map<String, ?> kept = category == MetaCategory.Form ? FORMS : ENTITIES;
        if (row.get("controls") != null && kept.containsKey(id)) {
            return SerializationUtils.clone((java.io.Serializable) kept.get(id));
        }
        LocaleString name = new LocaleString(row.getString("name"));
        if (category == MetaCategory.Form) {
            return new FormMetadata(id, row.getString("number"), name, id);
        }
        return new EntityMetadata(id, row.getString("number"), name);
    }

    /** Deploys a form and its entity metadata (null for a form without its own entity) under the form's id. */
    public static synchronized void save(FormMetadata form, EntityMetadata entity) {
        DynamicObject row = row("id", form.getId());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            row.set("id", form.getId());
        }
        row.set("number", form.getKey());
        row.set("name", form.getName() == null ? null : form.getName().getLocaleValue());
        row.set("bizappid", form.getBizappId());
        row.set("parentid", form.getParentId());
        row.set("modeltype", form.getModelType());
        row.set("bizunitid", form.getBizunitId());
        List<String> controls = new ArrayList<>();
        keys(form.getItems(), controls);
        row.set("controls", String.join(",", controls));
        List<String> fields = new ArrayList<>();
        if (entity != null) {
            for (EntityItem item : entity.getItems()) {
                fields.add(item.getKey());
            }
        }
        row.set("fields", String.join(",", fields));
        SaveServiceHelper.save(new DynamicObject[] {row});
        FORMS.put(form.getId(), SerializationUtils.clone(form));
        if (entity != null) {
            ENTITIES.put(form.getId(), SerializationUtils.clone(entity));
        }
    }

    private static void keys(List<ControlAp<?>> items, List<String> out) {
        for (ControlAp<?> item : items) {
            out.add(item.getKey());
            if (item instanceof ContainerAp) {
                keys(((ContainerAp<?>) item).getItems(), out);
            }
        }
    }

    /** Removes the form of this id and its entity metadata. */
    public static synchronized void delete(String id) {
        DeleteServiceHelper.delete("bos_formmeta", new QFilter("id", "=", id).toArray());
        FORMS.remove(id);
        ENTITIES.remove(id);
    }
}
