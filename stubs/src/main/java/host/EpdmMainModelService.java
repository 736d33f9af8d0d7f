// Stand-in for the data-model app's remote "MainModelService": the fields of a data model (the columns of its
// table) and the creation of a data-model record.
package host;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class EpdmMainModelService {

    /** params: model (data-model id). Data: one map per column of the model's table, in table order. */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_datamodel", "id,table",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(params.get("model"))))});
        if (dm == null || dm.getString("table") == null || !Database.tableExists(dm.getString("table"))) {
            return new EPDMDataResponse<>(404, "data model or table not found: " + params.get("model"));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        int seq = 0;
        for (Map.Entry<String, Integer> c : Database.columns(dm.getString("table")).entrySet()) {
            Map<String, Object> f = new HashMap<>();
            String name = c.getKey().toLowerCase();
            f.put("field", name);
            f.put("content", name);
            f.put("datatype", typeName(c.getValue()));
            f.put("required", "fid".equals(name));
            f.put("dseq", ++seq);
            f.put("label", "fid".equals(name) ? "1" : "0");
            list.add(f);
        }
        EPDMDataResponse<List<Map<String, Object>>> r = new EPDMDataResponse<>(200, "OK");
        r.setData(list);
        return r;
    }

    /** params: number, name, type, table, catalog, appid, bizext. Data: {id} of the new record. */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("epdm_datamodel");
        for (String k : new String[] {"number", "name", "type", "table", "catalog", "appid", "bizext"}) {
            dm.set(k, params.get(k));
        }
        dm.set("tableexists", false);
        SaveServiceHelper.save(new DynamicObject[] {dm});
        Map<String, Object> data = new HashMap<>();
        data.put("id", dm.getPkValue());
        EPDMDataResponse<Map<String, Object>> r = new EPDMDataResponse<>(200, "OK");
        r.setData(data);
        return r;
    }

    private static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return "bigint";
            case Types.INTEGER:
            case Types.SMALLINT:
                return "integer";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return "decimal";
            case Types.DATE:
            case Types.TIMESTAMP:
                return "datetime";
            default:
                return "varchar";
        }
    }
}
