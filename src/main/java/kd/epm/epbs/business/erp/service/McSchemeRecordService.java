/*
 * Sets the state of distribution records in epbs_mc_scheme_record through a shared instance. It
 * loads the rows with the given ids, writes one state, message and modification time to all of
 * them and saves them together.
 */
package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;

/**
 * Distribution records of master data (entity epbs_mc_scheme_record).
 */
public class McSchemeRecordService {

    public static final String ENTITY = "epbs_mc_scheme_record";

    private static final McSchemeRecordService INSTANCE = new McSchemeRecordService();

    public static McSchemeRecordService getInstance() {
        return INSTANCE;
    }

    /** Sets the assignment state and message of the records with these ids. */
    public void updateStatus(List<Long> ids, McSchemeRecordStatusEnum status, String msg) {
        // An empty id list returns before any load or save; a null list throws
        // NullPointerException here.
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,status,msg,modifytime",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            // A null status writes a null state. msg is written as given, null included, so it
            // replaces any earlier message.
            row.set("status", status == null ? null : status.getValue());
            row.set("msg", msg);
            row.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
    }
}
