/*
 * Checks that the audit search pages through model 7's current audit records first and then its
 * older ones, with the total counting both stores. It also checks that the audit switch reads each
 * model's parameter setting. page() runs the helper's search through MiscRun with the shared SEED,
 * and every assertion reads the JSON it returns. Records come newest first within each store, so
 * the page boundaries below follow from the seeded times.
 */
package kd.epm.epbs.business.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/**
 * Audit log search over the current and the old log store, and the audit switch. The old records follow
 * the current ones across pages, and the total counts both (e.g. not the old page appended with the current
 * page's paging, nor the total reset to the rows shown).
 */
class OlapAuditServiceHelperTest {

    /**
     * Builds one model-7 record as single-quoted JSON, the quoting the SEED string uses
     * throughout.
     */
    static String doc(String user, String time, String type) {
        return "{'modelId': 7, 'userName': '" + user + "', 'opTime': '" + time + "', 'opType': '" + type + "'}";
    }

    /**
     * Model 7 has three current records (ann, bob and cat, newest first) and two old ones. dan
     * belongs to model 8 and is the newest overall, so he would head page 1 if the model filter
     * failed. Only model 7 has a parameter row, and it sets opendatalog to true.
     */
    static final String SEED = "{'context': {'accountId': 'acc'}, 'params': {'epbs.elasticsearch.url': 'http://127.0.0.1:18933'},"
            + " 'servers': {'search': {'port': 18933, 'indices': {'acc_epm_olap_auditlog': ["
            + doc("ann", "2026-03-03 10:00:00", "data_input") + ", " + doc("bob", "2026-03-02 10:00:00", "biz_rule") + ", "
            + doc("cat", "2026-03-01 10:00:00", "data_import") + ", {'modelId': 8, 'userName': 'dan', 'opTime': '2026-03-04 10:00:00'}],"
            + " 'acc_epm_olap_auditlog_his': [" + doc("old1", "2025-01-02 10:00:00", "data_input") + ", "
            + doc("old2", "2025-01-01 10:00:00", "data_clear") + "]}}},"
            + " 'entities': {'epbs_paramsetting': [{'model': 7, 'number': 'EPM001', 'value': '{\\'opendatalog\\': true}'}]}}";
    static final String HELPER = "kd.epm.epbs.business.log.audit.OlapAuditServiceHelper";

    /**
     * The arguments are the filter, the one-based page number and a page size of 2.
     */
    static JSONObject page(int page) {
        return MiscRun.run(SEED, "[{'modelId': 7}, " + page + ", 2]", "call", HELPER, "search").getJSONObject("result");
    }

    @Test
    void pagesRunOnFromCurrentIntoOldRecords() {
        JSONObject p1 = page(1);
        // The 3 current records plus the 2 old ones give 5; dan is not counted.
        assertEquals(5, p1.getIntValue("total"));
        JSONArray rows = p1.getJSONArray("records");
        assertEquals("ann", rows.getJSONObject(0).getString("userName"));
        assertEquals("数据录入", rows.getJSONObject(0).getString("opTypeDesc"));
        assertEquals("bob", rows.getJSONObject(1).getString("userName"));
        assertEquals(2, rows.size());
        // Page 2 holds the last current record and then the first old one, so the old store
        // continues where the current one ends rather than restarting its own paging.
        JSONArray p2 = page(2).getJSONArray("records");
        assertEquals("cat", p2.getJSONObject(0).getString("userName"));
        assertEquals("old1", p2.getJSONObject(1).getString("userName"));
        JSONArray p3 = page(3).getJSONArray("records");
        assertEquals(1, p3.size());
        assertEquals("old2", p3.getJSONObject(0).getString("userName"));

        // Only bob's record has the type biz_rule, and no old record does, so the filtered total
        // is 1.
        JSONObject r = MiscRun.run(SEED, "[{'modelId': 7, 'opTypes': ['biz_rule']}, 1, 10]", "call", HELPER, "search");
        assertEquals(1, r.getJSONObject("result").getIntValue("total"));
        assertEquals(Boolean.TRUE, MiscRun.run(SEED, "[7]", "call", HELPER, "isOpenAudit").getBoolean("result"));
        // Model 8 has no parameter setting row, so the switch reads as off.
        assertEquals(Boolean.FALSE, MiscRun.run(SEED, "[8]", "call", HELPER, "isOpenAudit").getBoolean("result"));
    }
}
