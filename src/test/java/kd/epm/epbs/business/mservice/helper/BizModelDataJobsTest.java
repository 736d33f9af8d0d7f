package kd.epm.epbs.business.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runs;
import kd.epm.epbs.business.mservice.BizCubeRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.bos.orm.query.QFilter;

/** D1-D8 on the seeded cube model BM1 (cube C1) and the relational model RM1 (table t_rm1) of jobs/d/seed.json. */
class BizModelDataJobsTest {

    static final String CLS = BizModelQueryServiceHelper.class.getName();

    static JSONObject query(String input) throws Exception {
        return Runs.run("--data", "d/seed.json", "call", CLS, "query", input).getJSONObject("result");
    }

    @Test
    void d1QueryPagedThenClose() throws Exception {
        JSONObject p1 = query("d/page1.json");
        assertEquals("[[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]]", p1.getJSONObject("data").getString("rows"));
        assertEquals(3, p1.getJSONObject("pager").getIntValue("total"));
        JSONObject p2 = query("d/page2.json");
        assertEquals("[[\"E2\",\"A1\",30]]", p2.getJSONObject("data").getString("rows"));
        BizModelQueryServiceHelper.close("s1");
        JSONObject bad = query("d/noselects.json");
        assertEquals(12002, bad.getIntValue("code"));
        assertEquals("请设置查询字段列表。", bad.getString("message"));
    }

    @Test
    void d5HasData() throws Exception {
        assertTrue(Runs.run("--data", "d/seed.json", "call", CLS, "hasData", "d/hasdata.json").getBooleanValue("result"));
        assertTrue(Runs.run("--data", "d/seed.json", "call", CLS, "hasData", "d/hasdata-rel.json").getBooleanValue("result"));
        BizDataModelRequest none = new BizDataModelRequest(1L, 31L);
        none.getFilters().add(new QFilter("Entity", "=", "E11"));
        assertFalse(BizModelQueryServiceHelper.hasDataAllowNullMeasure(none));
        // the cube request of a business model (slip: its business model id was left 0, so no data was found)
        assertTrue(BizModelQueryServiceHelper.hasData(new BizCubeRequest(1L, 31L)));
    }
}
