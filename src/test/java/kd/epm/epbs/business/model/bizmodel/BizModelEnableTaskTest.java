/*
 * Runs the business model enable task on the f3 seed and checks what each model ends up with: the
 * enable flag, a generated table and its columns, a data model id, a cube and a form. A model
 * without fields is refused. The task's result map holds one message per failed model id only, so
 * successful models do not appear in it. Disabling goes through BizModelService directly and also
 * turns off accountenable on the related fah_bizmodel row. The second test enables the same seed
 * with BM4 marked as a union model and follows the new data model.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Database;
import kd.epm.epbs.business.MiscRun;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Business models enabled by the task (table data model, cube, form) or refused; an EDAH model disabled. */
class BizModelEnableTaskTest {

    @Test
    void enablesAndDisables() throws Exception {
        JSONObject out = MiscRun.run("f3/seed.json", "f3/enable.json", "task", BizModelEnableTask.class.getName());
        // Only model 35 fails, because it has no fields.
        assertEquals("{\"35\":\"模型“Empty”启用失败：启用失败，模型字段为空。\"}", out.getJSONObject("result").getJSONObject("result").toJSONString());
        assertEquals("1", one("epbs_bizmodel", 33).getString("enable"));
        assertEquals("0", one("epbs_bizmodel", 35).getString("enable"));
        // The cube named c1_bm3 appears among the created cubes.
        assertTrue(out.getJSONArray("cubes").toJSONString().contains("\"name\":\"c1_bm3\""));
        // BM4 is seeded without a table name: the generated one and the data model id stay after the enable save
        String table = String.valueOf(one("epbs_bizmodel", 34).getString("cubenumber"));
        assertTrue(table.startsWith("t_epb_er_") && one("epbs_bizmodel", 34).getLong("datamodelid") != 0, table);
        // The model's fields (entity, amount and remark) come first, followed by the system
        // columns.
        Map<String, Integer> cols = Database.columns(table);
        assertEquals("[entity, amount, remark, fid, fcreator, fcreatetime, fmodifier, fmodifytime, fsourcetype, fsourcesystem, fcollecttask, fbatchno, fcollecttime, f_sys_primary]",
                cols.keySet().toString());
        // The generated form's number is built from the model id 34.
        assertEquals("epbs_relation_34", QueryServiceHelper.queryOne("epbs_bizmodelform", "formnumber",
                new QFilter("bizmodel", "=", 34L).toArray()).getString("formnumber"));
        assertTrue(one("epbs_relationmodelentity", 61).getBoolean("isenable"));

        // An empty map means the disable reported no errors.
        assertTrue(new BizModelService(1L).batchEnable(false, 36L).isEmpty());
        assertEquals("0", one("epbs_bizmodel", 36).getString("enable"));
        assertEquals(Boolean.FALSE, QueryServiceHelper.queryOne("fah_bizmodel", "accountenable",
                new QFilter("bizmodel", "=", 36L).toArray()).get("accountenable"));
    }

    @Test
    void enablesNewUnionModel() throws Exception {
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/f3/seed.json")), StandardCharsets.UTF_8));
        // Index 2 of the seeded models is BM4. The seed is parsed from disk and changed before it
        // is passed to MiscRun as a string.
        seed.getJSONObject("entities").getJSONArray("epbs_bizmodel").getJSONObject(2).put("isunion", true); // BM4
        JSONObject out = MiscRun.run(seed.toJSONString(), "f3/enable.json", "task", BizModelEnableTask.class.getName());
        assertEquals("{\"35\":\"模型“Empty”启用失败：启用失败，模型字段为空。\"}", out.getJSONObject("result").getJSONObject("result").toJSONString());
        // BM4 gets its data model on this enable, and that new data model is the one marked as the union model's
        JSONObject dataModel = out.getJSONObject("entities").getJSONArray("epdm_datamodel").stream().map(o -> (JSONObject) o)
                .filter(o -> "BM4".equals(o.getString("number"))).findFirst().get();
        // The data model created for BM4 is the one its bizmodel row points at. It also ties back
        // to model 34 and carries the union flag.
        assertEquals(one("epbs_bizmodel", 34).getLong("datamodelid"), dataModel.getLongValue("id"));
        assertEquals(34L, dataModel.getLongValue("bizmodel"));
        assertTrue(dataModel.getBooleanValue("isunion"));
    }

    /**
     * Loads a single row of the entity by id after the run.
     */
    private static kd.bos.dataentity.entity.DynamicObject one(String entity, long id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
