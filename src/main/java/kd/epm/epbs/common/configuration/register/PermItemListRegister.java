/*
 * Reads all register rows of one app, ordered by id, and groups them by form id. LinkedHashMaps
 * keep forms and buttons in the order they were first seen.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.PermItemBean;

/**
 * The permission items apps register for their buttons (entity epbs_permitemreg: appnum, formid, btnkey,
 * tarformid, permitemid).
 */
public class PermItemListRegister {

    public static final String ENTITY = "epbs_permitemreg";

    /** Form id to button key to permission item, of one app; empty for an app that registers none. */
    public Map<String, Map<String, PermItemBean>> getResult(String appNum) {
        Map<String, Map<String, PermItemBean>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "formid,btnkey,tarformid,permitemid",
                new QFilter("appnum", "=", appNum).toArray(), "id")) {
            // The inner map is created at the first button of a form. A later row with the same
            // form and button key replaces the earlier one, so the highest id wins: rows 5 and 9
            // for form F, button B give row 9's item.
            result.computeIfAbsent(row.getString("formid"), k -> new LinkedHashMap<>())
                    .put(row.getString("btnkey"), new PermItemBean(row.getString("tarformid"), row.getString("permitemid")));
        }
        return result;
    }
}
