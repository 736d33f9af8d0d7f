/*
 * Checks the consolidation log list's operation-type and target descriptions, and the trace-op log
 * lookup by OLAP trace id. Each check is a MiscRun call whose "result" holds the returned value.
 * The description calls run without a seed; the lookups run on two seeded trace rows for uniqueid
 * 4711 and one for uniqueid 12.
 */
package kd.epm.epbs.business.log.bcm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/**
 * The consolidation log list describes operation types and targets, and its trace-op log service finds
 * the logs of an OLAP trace id. With no transaction types (a null map) an unknown type falls back to
 * the rule description instead of failing.
 */
class BcmOlapLogListFunctionTest {

    static final String FN = "kd.epm.epbs.business.log.bcm.BcmOlapLogListFunction";
    static final String SVC = "kd.epm.epbs.business.log.bcm.BcmTraceOpLogService";
    static final String SEED = "{'entities': {'epbs_olap_log_trace': [{'uniqueid': 4711, 'username': 'ann', 'opdate': '2026-01-02 00:00:00'},"
            + " {'uniqueid': 4711, 'username': 'bob', 'opdate': '2026-01-03 00:00:00'}, {'uniqueid': 12, 'username': 'cat'}]}}";

    @Test
    void describesAndFindsTraceLogs() {
        // With a null second argument the type still gets its description.
        assertEquals("业务规则", MiscRun.run(null, "['biz_rule', null]", "call", FN, "getOpTypeDesc").getString("result"));
        assertEquals("数据导入", MiscRun.run(null, "['data_import', 'bcm_form']", "call", FN, "getOpTypeDesc").getString("result"));
        // bcm_merge gets the same rule description as biz_rule instead of failing.
        assertEquals("业务规则", MiscRun.run(null, "['bcm_merge', 'bcm_form']", "call", FN, "getOpTypeDesc").getString("result"));
        assertEquals("EPM客户端", MiscRun.run(null, "['custoc_epm']", "call", FN, "getOpTargetDesc").getString("result"));
        // An unknown target comes back as its own key.
        assertEquals("bd_x", MiscRun.run(null, "['bd_x']", "call", FN, "getOpTargetDesc").getString("result"));

        // The long trace id resolves to uniqueid 4711, so both of its rows match and cat's row
        // with uniqueid 12 does not. bob's row, which has the later opdate, is expected first.
        JSONArray rows = MiscRun.run(SEED, "['471100000003']", "call", SVC, "queryTraceOpLogByTraceid").getJSONArray("result");
        assertEquals(2, rows.size());
        assertEquals("bob", rows.getJSONObject(0).getString("username"));
        // A short id such as '12' matches uniqueid 12 as it stands.
        JSONObject r = MiscRun.run(SEED, "['12']", "call", SVC, "queryTraceOpLogByTraceid");
        assertEquals("cat", r.getJSONArray("result").getJSONObject(0).getString("username"));
        // A null id converts to 0 rather than throwing.
        assertEquals(0L, MiscRun.run(null, "[null]", "call", SVC, "convertUniqueid").getLongValue("result"));
    }
}
