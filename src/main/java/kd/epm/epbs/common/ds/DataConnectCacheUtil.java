/*
 * Resolves the OLAP datasource for a cube and model once per process and keeps it in a static map
 * keyed by cube and model id. A lookup reads the model's source app and turns it into the
 * isolating app number. It then queries the datasource rows for that app and decrypts the stored
 * user name. Clearing drops entries by datasource id, so the next lookup for them queries again.
 */
package kd.epm.epbs.common.ds;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.ds.DatasourceHelper;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The OLAP datasource (entity epbs_datasource) cubes connect through, cached by cube and model.
 */
public class DataConnectCacheUtil {

    /**
     * Keys are cube + "_" + modelId, for example "sales_42". The concurrent map lets request
     * threads share entries.
     */
    private static final Map<String, DatasourceModel> CACHE = new ConcurrentHashMap<>();

    private DataConnectCacheUtil() {
    }

    /**
     * The datasource configured for the model's app (stored under the app that isolates it, as the
     * console's push stores it), or one naming the platform's own server when none is configured.
     * The user name is stored encrypted and given decrypted; the password is given as stored.
     */
    public static DatasourceModel getDataSourceCache(String cube, long modelId) {
        // The loader runs only when the key is absent. If the loader throws, nothing is stored, so
        // the next call tries again.
        return CACHE.computeIfAbsent(cube + "_" + modelId, k -> {
            DynamicObject modelRow = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter[]{new QFilter("id", "=", modelId)});
            // When no model row is found, null is passed to getIsolationAppNum.
            String appNum = DatasourceHelper.getIsolationAppNum(modelRow == null ? null : modelRow.getString("srcappnum"));
            DynamicObjectCollection rows = QueryServiceHelper.query("epbs_datasource", "id, dataconnect, username, password",
                    StringUtils.isEmpty(appNum) ? new QFilter[0] : new QFilter[]{new QFilter("appnum", "=", appNum)});
            if (rows.isEmpty()) {
                // This fallback has a null address and a null id, and it is cached like any other
                // entry.
                return new DatasourceModel(null, null, null);
            }
            DynamicObject row = rows.get(0);
            DatasourceModel model;
            try {
                model = new DatasourceModel(row.getString("dataconnect"), EncryptUtils.aesDecrypt(row.getString("username")),
                        row.getString("password"));
            } catch (GeneralSecurityException e) {
                // A decryption failure is raised as a business error that carries only its
                // message.
                throw new KDBizException(e.getMessage());
            }
            model.setId(row.getLong("id"));
            return model;
        });
    }

    /** Forgets the datasources with these ids (e.g. after they were changed). */
    public static void clearDataSourceCache(Collection<Long> ids) {
        // Entries with no id, which are the fallback ones, are dropped on every clear, whatever
        // ids are passed.
        CACHE.values().removeIf(m -> m.getId() == null || ids.contains(m.getId()));
    }

    /** Whether the module runs in unit-test mode (system property epbs.unittest). */
    public static boolean isUnittest() {
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case. An
        // unset property or any other text gives false.
        return Boolean.getBoolean("epbs.unittest");
    }
}
