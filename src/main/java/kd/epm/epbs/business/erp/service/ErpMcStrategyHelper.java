/*
 * Reads the appnum of every epbs_mc_strategy row, ordered by id, into a LinkedHashSet. Duplicates
 * collapse while first-seen order is kept.
 */
package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The apps registered for master-data distribution (entity epbs_mc_strategy: appnum).
 */
public class ErpMcStrategyHelper {

    public static final String ENTITY = "epbs_mc_strategy";

    /** The registered app numbers, once each, in registration order. */
    public static Set<String> getRegisterApp() {
        Set<String> apps = new LinkedHashSet<>();
        // For example, rows with appnum x, y, x in id order give the set [x, y].
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "appnum", null, "id")) {
            apps.add(row.getString("appnum"));
        }
        return apps;
    }
}
