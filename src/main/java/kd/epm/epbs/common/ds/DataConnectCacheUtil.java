package kd.epm.epbs.common.ds;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The OLAP datasource (entity epbs_datasource) cubes connect through, cached by cube and model.
 */
public class DataConnectCacheUtil {

    private static final Map<String, DatasourceModel> CACHE = new ConcurrentHashMap<>();

    private DataConnectCacheUtil() {
    }

    /** The configured datasource, or one naming the platform's own server when none is configured. */
    public static DatasourceModel getDataSourceCache(String cube, long modelId) {
        return CACHE.computeIfAbsent(cube + "_" + modelId, k -> {
            DynamicObjectCollection rows = QueryServiceHelper.query("epbs_datasource",
                    "id, dataconnect, username, password", new QFilter[0]);
            if (rows.isEmpty()) {
                return new DatasourceModel(null, null, null);
            }
            DynamicObject row = rows.get(0);
            DatasourceModel model = new DatasourceModel(row.getString("dataconnect"), row.getString("username"),
                    row.getString("password"));
            model.setId(row.getLong("id"));
            return model;
        });
    }

    /** Forgets the datasources with these ids (e.g. after they were changed). */
    public static void clearDataSourceCache(Collection<Long> ids) {
        CACHE.values().removeIf(m -> m.getId() == null || ids.contains(m.getId()));
    }

    /** Whether the module runs in unit-test mode (system property epbs.unittest). */
    public static boolean isUnittest() {
        return Boolean.getBoolean("epbs.unittest");
    }
}
