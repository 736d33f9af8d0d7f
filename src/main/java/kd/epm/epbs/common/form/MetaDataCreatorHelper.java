package kd.epm.epbs.common.form;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records which generated form a business model has, by kind of form (entity epbs_bizmodelform:
 * bizmodel, type, formnumber), and removes generated forms with their list forms.
 */
public class MetaDataCreatorHelper {

    private static final String ENTITY = "epbs_bizmodelform";

    private MetaDataCreatorHelper() {
    }

    /** The form number recorded for the own form (kind "0") of the business model of this id, or the given number when none is. */
    public static String findEntityId(String number, String bizModelId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "formnumber",
                new QFilter("bizmodel", "=", Long.parseLong(bizModelId)).and(new QFilter("type", "=", "0")).toArray());
        return record == null ? number : record.getString("formnumber");
    }

    /** Records the form of a kind of a business model, replacing the one recorded before. */
    public static void save(long bizModelId, String type, String formNumber) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "id,bizmodel,type,formnumber",
                new QFilter("bizmodel", "=", bizModelId).and(new QFilter("type", "=", type)).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("bizmodel", bizModelId);
            record.set("type", type);
        }
        record.set("formnumber", formNumber);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** Removes the recorded forms of these kinds of the business models (ids), their list forms, and the records. */
    public static void delete(Collection<?> bizModelIds, String[] types) {
        QFilter[] filters = new QFilter("bizmodel", "in", bizModelIds).and(new QFilter("type", "in", types)).toArray();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "formnumber", filters)) {
            String number = record.getString("formnumber");
            for (String n : new String[] {number, number + "_list"}) {
                String id = MetadataDao.getIdByNumber(n, MetaCategory.Form);
                if (id != null) {
                    MetadataDao.delete(id);
                }
            }
        }
        DeleteServiceHelper.delete(ENTITY, filters);
    }
}
