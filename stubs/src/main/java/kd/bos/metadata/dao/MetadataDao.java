// Stand-in for the host's designer metadata store: forms are rows of the seeded entity bos_formmeta
// (id, number, name); a form's entity metadata has the form's id.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    private static DynamicObject row(String field, Object value) {
        return QueryServiceHelper.queryOne("bos_formmeta", "id,number,name", new QFilter(field, "=", value).toArray());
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
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : row("id", id);
        if (row == null) {
            return null;
        }
        LocaleString name = new LocaleString(row.getString("name"));
        if (category == MetaCategory.Form) {
            return new FormMetadata(id, row.getString("number"), name, id);
        }
        return new EntityMetadata(id, row.getString("number"), name);
    }
}
