/*
 * Runs BizModelMetadataOp on the f3 data for business model 34: a first generation through a
 * MiscRun job, a second direct generation with true, then delete. The checks read bos_formmeta
 * rows by number through the form helper, and the epbs_bizmodelform records of model 34.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A business model's form generated (fields and list), generated again without doubling, then deleted. */
class BizModelMetadataOpTest {

    @Test
    void generatesAndDeletesForm() throws Exception {
        // BM4 has a form of another kind recorded already.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/f3/seed.json")), StandardCharsets.UTF_8));
        // A record of kind "1" for model 34 is seeded before the run. The final check shows it
        // survives the delete while the generated form's record does not.
        seed.getJSONObject("entities").put("epbs_bizmodelform", JSON.parseArray("[{\"id\": 71, \"bizmodel\": 34, \"type\": \"1\", \"formnumber\": \"epbs_other_34\"}]"));
        JSONObject out = MiscRun.run(seed.toJSONString(), "f3/gen.json", "call", BizModelMetadataOp.class.getName(), "gen");
        assertEquals("epbs_relation_34,entity,amount,remark", form("epbs_relation_34").getString("fields"));
        assertEquals("5002", form("epbs_relation_34").getString("parentid"));
        assertEquals("billlistap,entity,amount,remark", form("epbs_relation_34_list").getString("controls"));
        // The job's output dump counts four bos_formmeta rows after the first generation.
        assertEquals(4, out.getJSONObject("entities").getJSONArray("bos_formmeta").size());

        // Generating again with true on the same model leaves the controls listing each field
        // once, so regeneration does not double them.
        new BizModelMetadataOp(1L, 34L).gen(true);
        assertEquals("epbs_relation_34,entity,amount,remark", form("epbs_relation_34").getString("controls"));
        // Delete must remove both the form and its "_list" form, as the two null lookups below
        // require.
        BizModelMetadataOp.delete(Collections.singletonList(34L));
        assertNull(MetadataDao.getIdByNumber("epbs_relation_34", MetaCategory.Form));
        assertNull(MetadataDao.getIdByNumber("epbs_relation_34_list", MetaCategory.Form));
        // Only the form of another kind stays recorded.
        assertEquals("epbs_other_34", QueryServiceHelper.queryOne("epbs_bizmodelform", "formnumber", new QFilter("bizmodel", "=", 34L).toArray()).getString("formnumber"));
    }

    /**
     * Reads fields, controls and parentid of the form metadata with the given number.
     */
    private static kd.bos.dataentity.entity.DynamicObject form(String number) {
        return QueryServiceHelper.queryOne("bos_formmeta", "fields,controls,parentid", new QFilter("number", "=", number).toArray());
    }
}
