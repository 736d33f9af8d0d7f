package kd.epm.epbs.business.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** D18: a union data model created on business domain 81 of model 1 (jobs/d seed plus jobs/d18/domain.json), saved, read back. */
class DataModelSaveServiceTest {

    static void load(String file, String key) throws Exception {
        JSONObject o = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/" + file)), "UTF-8"));
        JSONObject entities = key == null ? o : o.getJSONObject(key);
        for (String e : entities.keySet()) {
            EntityStore.get().load(e, entities.getJSONArray(e));
        }
    }

    @Test
    void d18CreateUnionDataModel() throws Exception {
        EntityStore.get().clear();
        load("d/seed.json", "entities");
        load("d18/domain.json", null);
        Map<String, Object> param = new HashMap<>();
        param.put("id", 35L);
        param.put("number", "UM1");
        param.put("name", "Union");
        param.put("businessDomainId", 81L);
        param.put("unionModelId", 7001L);
        param.put("dataModelId", 63L);
        DataModelSaveService service = new DataModelSaveService();
        DynamicObject created = service.createUnionDataModel(EpbsModelCacheHelper.get(1L), param);
        service.saveDb();
        assertEquals("c1_um1", created.getString("cubenumber"));
        DynamicObject saved = QueryServiceHelper.queryOne("epbs_bizmodel", "number,isunion,storagedbtype,cubenumber",
                new QFilter("id", "=", 35L).toArray());
        assertEquals("UM1 true", saved.getString("number") + " " + saved.getString("isunion"));
        StringBuilder refs = new StringBuilder();
        for (DynamicObject r : QueryServiceHelper.query("epbs_relationmodelentity", "number,dseq,fieldsize,createtype,businessdomainid",
                new QFilter("bizmodel", "=", 35L).toArray(), "dseq")) {
            refs.append(r.getString("number")).append(' ').append(r.getString("dseq")).append(' ')
                    .append(r.getString("fieldsize")).append(' ').append(r.getString("businessdomainid")).append(';');
        }
        // the kept Entity relation stays as stored, the relation without a dimension is passed over, Account is added after them
        assertEquals("Entity 1 50 81;Amount 2 null null;Account 3 100 81;", refs.toString());
    }
}
