// Stand-in for the data-model app's remote table (ER) service: data models are rows of epdm_datamodel,
// and saving the definition of a table (type DataModel.Table) creates or widens it in the host database, with
// the system key f_sys_primary (the hash of a row's unique fields) beside the columns the definition names.
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class EpdmErModelService {

    private static DynamicObject row(Object id) {
        return BusinessDataServiceHelper.loadSingle("epdm_datamodel", "*", new QFilter("id", "=", Long.valueOf(String.valueOf(id))).toArray());
    }

    private static EPDMDataResponse<Map<String, Object>> ok(Object id) {
        EPDMDataResponse<Map<String, Object>> r = new EPDMDataResponse<>(200, "OK");
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        r.setData(data);
        return r;
    }

    private static EPDMDataResponse<Map<String, Object>> notFound(Object id) {
        return new EPDMDataResponse<>(404, "data model not found: " + id);
    }

    /** params: model, then name and catalog to change. */
    public EPDMDataResponse<Map<String, Object>> modifyInfo(Map<String, Object> params) {
        DynamicObject dm = row(params.get("model"));
        if (dm == null) {
            return notFound(params.get("model"));
        }
        dm.set("name", params.get("name"));
        dm.set("catalog", params.get("catalog"));
        SaveServiceHelper.save(new DynamicObject[] {dm});
        return ok(dm.getPkValue());
    }

    /** A table definition: the data model of that number is created or updated, its table created or widened. */
    @SuppressWarnings("unchecked")
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> info) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle("epdm_datamodel", "*", new QFilter("number", "=", info.get("number")).toArray());
        if (dm == null) {
            dm = BusinessDataServiceHelper.newDynamicObject("epdm_datamodel");
        }
        for (String k : new String[] {"number", "name", "type", "table", "catalog", "appid", "bizext", "remark", "status"}) {
            dm.set(k, info.get(k));
        }
        if ("DataModel.Table".equals(info.get("type"))) {
            createOrWiden(String.valueOf(info.get("table")), (List<Map<String, Object>>) info.get("details"));
            dm.set("tableexists", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {dm});
        return ok(dm.getPkValue());
    }

    private static void createOrWiden(String table, List<Map<String, Object>> details) {
        StringBuilder cols = new StringBuilder();
        for (Map<String, Object> d : details) {
            cols.append(cols.length() == 0 ? "" : ", ").append(d.get("field")).append(' ').append(sqlType(d));
        }
        Database.execute("create table if not exists " + table + " (" + cols + ")", new Object[0]);
        for (Map<String, Object> d : details) {
            Database.execute("alter table " + table + " add column if not exists " + d.get("field") + " " + sqlType(d), new Object[0]);
        }
        Database.execute("alter table " + table + " add column if not exists f_sys_primary varchar(32)", new Object[0]);
    }

    private static String sqlType(Map<String, Object> d) {
        switch (String.valueOf(d.get("datatype"))) {
            case "integer":
                return "integer";
            case "bigint":
            case "long":
                return "bigint";
            case "decimal":
            case "bigdecimal":
                return "decimal(23,10)";
            case "datetime":
                return "timestamp";
            case "boolean":
                return "boolean";
            case "text":
                return "clob";
            default:
                return "varchar(" + (d.get("datalen") == null ? 255 : d.get("datalen")) + ")";
        }
    }

    /** Marks the data model as the one of a union business model. */
    public EPDMDataResponse<Map<String, Object>> saveUnionModelFromEmr(Long dataModelId, Long bizModelId, String number) {
        DynamicObject dm = row(dataModelId);
        if (dm == null) {
            return notFound(dataModelId);
        }
        dm.set("isunion", true);
        dm.set("bizmodel", bizModelId);
        SaveServiceHelper.save(new DynamicObject[] {dm});
        return ok(dataModelId);
    }

    /** params: model. The table is marked as synced to the integration platform. */
    public EPDMDataResponse<Map<String, Object>> iscReverse(HashMap<String, Object> params) {
        DynamicObject dm = row(params.get("model"));
        if (dm == null) {
            return notFound(params.get("model"));
        }
        dm.set("iscreversed", true);
        SaveServiceHelper.save(new DynamicObject[] {dm});
        return ok(dm.getPkValue());
    }
}
