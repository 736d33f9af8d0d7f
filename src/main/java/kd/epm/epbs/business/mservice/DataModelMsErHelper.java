/*
 * Wraps the data-model app's table service. Each public method forwards its arguments to one
 * remote method of the same name through a single dispatch helper and returns that call's
 * response. A reverse sync first builds its parameters with getIscReverseParam and then passes
 * that map to iscReverse.
 */
package kd.epm.epbs.business.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the data-model app's table (ER) service: a business model's table definition is saved there
 * as a data model, renamed or moved, registered as a union model, and reverse-synced to the
 * integration platform.
 */
public class DataModelMsErHelper {

    private static final String CLOUD = "epm";
    private static final String APP = "epdm";
    private static final String SERVICE = "ErModelService";

    /**
     * Every call goes to cloud "epm", app "epdm", service "ErModelService", with the method name
     * and arguments passed on unchanged. The generic type of the result is cast unchecked, so a
     * mismatched data shape only fails when that data is read.
     */
    @SuppressWarnings("unchecked")
    private static EPDMDataResponse<Map<String, Object>> invoke(String method, Object... params) {
        return (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, method, params);
    }

    /** params: model (data-model id), then the values to change (name, catalog). */
    public EPDMDataResponse<Map<String, Object>> modifyInfo(Map<String, Object> params) {
        return invoke("modifyInfo", params);
    }

    /** Saves a table definition (number, name, table, type, catalog, details ...); data: {id} of the data model. */
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> tableInfos) {
        return invoke("save", tableInfos);
    }

    /** Registers the data model of a union business model. */
    public EPDMDataResponse<Map<String, Object>> saveUnionModelFromEmr(long dataModelId, long bizModelId, String bizModelNumber) {
        return invoke("saveUnionModelFromEmr", dataModelId, bizModelId, bizModelNumber);
    }

    /** The parameters of a reverse sync of a data model's table to the integration platform. */
    public HashMap<String, Object> getIscReverseParam(Long dataModelId, String schema) {
        // Only two entries are put, "model" and "schema", and this map is the argument that
        // iscReverse expects.
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("model", dataModelId);
        params.put("schema", schema);
        return params;
    }

    public EPDMDataResponse<Map<String, Object>> iscReverse(HashMap<String, Object> params) {
        return invoke("iscReverse", params);
    }
}
