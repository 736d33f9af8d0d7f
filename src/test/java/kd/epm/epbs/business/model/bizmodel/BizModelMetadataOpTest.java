/*
 * Generates a business model's edit form and list form from its fields, generates them again, then
 * deletes them. Each step checks bos_formmeta and the epbs_bizmodelform link. The first generation
 * runs through MiscRun on the f3 seed; the later calls use that loaded data directly.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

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
        JSONObject out = MiscRun.run("f3/seed.json", "f3/gen.json", "call", BizModelMetadataOp.class.getName(), "gen");
        // The form's fields are the form itself followed by the model's three fields.
        assertEquals("epbs_relation_34,entity,amount,remark", form("epbs_relation_34").getString("fields"));
        assertEquals("5002", form("epbs_relation_34").getString("parentid"));
        // The list form carries the list control and one column per field.
        assertEquals("billlistap,entity,amount,remark", form("epbs_relation_34_list").getString("controls"));
        // The generation writes four form metadata rows.
        assertEquals(4, out.getJSONObject("entities").getJSONArray("bos_formmeta").size());

        // Generating again with true must keep one control per field rather than appending a
        // second set.
        new BizModelMetadataOp(1L, 34L).gen(true);
        assertEquals("epbs_relation_34,entity,amount,remark", form("epbs_relation_34").getString("controls"));
        // Deleting removes both forms and the link row for model 34.
        BizModelMetadataOp.delete(Collections.singletonList(34L));
        assertNull(MetadataDao.getIdByNumber("epbs_relation_34", MetaCategory.Form));
        assertNull(MetadataDao.getIdByNumber("epbs_relation_34_list", MetaCategory.Form));
        assertNull(QueryServiceHelper.queryOne("epbs_bizmodelform", "id", new QFilter("bizmodel", "=", 34L).toArray()));
    }

    /**
     * Reads one form metadata row by number.
     */
    private static kd.bos.dataentity.entity.DynamicObject form(String number) {
        return QueryServiceHelper.queryOne("bos_formmeta", "fields,controls,parentid", new QFilter("number", "=", number).toArray());
    }
}
