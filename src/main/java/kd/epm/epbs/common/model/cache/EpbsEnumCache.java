/*
 * Reads one enum and its values in a single query against the model's own copy of epbs_enum_item.
 * Each row carries the enum header and one value entry, so the header is built from the first row
 * and values are added from every row.
 */
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

/** One enum field type of a model: the model's epbs_enum_item row and its value entries ("entryentity"). */
public class EpbsEnumCache {

    private final EnumBean enumBean;

    EpbsEnumCache(EpbsModelCache modelCache, long enumId) {
        EnumBean bean = null;
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_enum_item"),
                "id,number,name,entryentity.id,entryentity.number,entryentity.name", new QFilter[]{new QFilter("id", "=", enumId)})) {
            if (bean == null) {
                bean = new EnumBean(row.getLong("id"), row.getString("number"), row.getString("name"));
            }
            // A row with a null entry number adds no value, so the enum may end up with its header
            // only.
            if (row.getString("entryentity.number") != null) {
                bean.addValue(new EnumValueBean(row.getLong("entryentity.id"), row.getString("entryentity.number"),
                        row.getString("entryentity.name")));
            }
        }
        // No rows means the model's enum entity has no such id, which is reported as a business
        // error instead of a null bean.
        if (bean == null) {
            throw new KDBizException(String.format("枚举不存在：%s。", enumId));
        }
        this.enumBean = bean;
    }

    public EnumBean getEnum() {
        return enumBean;
    }
}
