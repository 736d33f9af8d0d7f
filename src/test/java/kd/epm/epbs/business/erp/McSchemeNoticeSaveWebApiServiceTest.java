/*
 * Calls the scheme-notice open API with a customMap whose "type" chooses the operation: 1 adds
 * notices, 2 sets a notice's status, 3 updates records, 4 reads a notice back. The seed is rebuilt
 * for each call around a given user id. It holds model 7, a role row granting user 11 on model 7,
 * one notice, and three records of scheme 5 batch 6 for different target model pairs.
 */
package kd.epm.epbs.business.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/**
 * The scheme-notice open API adds notices (only for a user with a model permission: the check's answer
 * counts), updates a notice's state, updates master-data records and reads a notice back; an unknown
 * type is refused.
 */
class McSchemeNoticeSaveWebApiServiceTest {

    static String seed(long user) {
        // The user id goes into the context. Only user 11 has a perm_userrole row on model 7, so
        // user 12 lacks the model permission.
        return "{'context': {'userId': " + user + "}, 'entities': {'epbs_model': [{'id': 7, 'number': 'M7', 'srcappnum': 'epbs'}],"
                + " 'perm_userrole': [{'user': 11, 'role': 'R1', 'org': 7, 'dimtype': 'epbs_model'}],"
                + " 'epbs_mc_scheme_notice': [{'id': 1, 'scheme': 5, 'batchid': 6, 'tarmodel': 7, 'tarbizmodel': 8, 'tenantinfo': 'ten', 'status': '0'}],"
                + " 'epbs_mc_scheme_record': [{'id': 21, 'scheme': 5, 'batchid': 6, 'tarmodel': 7, 'tarbizmodel': 8, 'status': '0'},"
                + " {'id': 22, 'scheme': 5, 'batchid': 6, 'tarmodel': 9, 'tarbizmodel': 10, 'status': '0'},"
                + " {'id': 23, 'scheme': 5, 'batchid': 6, 'tarmodel': 11, 'tarbizmodel': 12, 'status': '0'}]}}";
    }

    static JSONObject api(long user, String map) {
        // The map is spliced into the input as text, so callers write it in single-quoted JSON
        // form.
        return MiscRun.run(seed(user), "{'customMap': " + map + "}", "api",
                "kd.epm.epbs.business.erp.openapi.McSchemeNoticeSaveWebApiService");
    }

    @Test
    void typesOneToFour() {
        // noticeList is itself a JSON string inside the map, hence the escaped quotes. It adds
        // batch 9 for target model 7 and bizmodel 8.
        String add = "{'type': '1', 'noticeList': '[{\\'schemeId\\': 5, \\'batchId\\': 9, \\'tarModelId\\': 7, \\'tarBizModelId\\': 8, \\'tenantInfo\\': \\'ten\\'}]'}";
        JSONObject r = api(11, add);
        assertEquals(Boolean.TRUE, r.getJSONObject("result").getBoolean("status"));
        JSONArray notices = r.getJSONObject("entities").getJSONArray("epbs_mc_scheme_notice");
        // The new notice is appended after the seeded one, at index 1, with status "0".
        assertEquals(9, notices.getJSONObject(1).getIntValue("batchid"));
        assertEquals("0", notices.getJSONObject(1).getString("status"));
        r = api(12, add);
        // The same add by user 12 fails with errorCode 300.
        assertEquals("300", r.getJSONObject("result").getString("errorCode"));

        // Type 2 finds the seeded notice by scheme, batch, target model, bizmodel and tenant, and
        // sets its status to 2.
        r = api(11, "{'type': '2', 'schemeId': 5, 'batchId': 6, 'tarModelId': 7, 'tarBizModelId': 8, 'tenantInfo': 'ten', 'status': '2'}");
        assertEquals("2", r.getJSONObject("entities").getJSONArray("epbs_mc_scheme_notice").getJSONObject(0).getString("status"));
        // tardata lists model_bizmodel pairs separated by commas. Pairs 7_8 and 11_12 match
        // records 21 and 23, which get status 1 and the msg. Record 22 (9_10) keeps status "0".
        r = api(11, "{'type': '3', 'schemeId': 5, 'batchId': 6, 'tardata': '7_8,11_12', 'status': '1', 'msg': 'done'}");
        JSONArray records = r.getJSONObject("entities").getJSONArray("epbs_mc_scheme_record");
        assertEquals("1", records.getJSONObject(0).getString("status"));
        assertEquals("0", records.getJSONObject(1).getString("status"));
        assertEquals("done", records.getJSONObject(2).getString("msg"));
        r = api(11, "{'type': '4', 'schemeId': 5, 'batchId': 6, 'tarModelId': 7, 'tarBizModelId': 8, 'tenantInfo': 'ten'}");
        // Type 4 returns the found notice as JSON text in data. Batch 6 matches the seeded notice.
        assertEquals(6, JSONObject.parseObject(r.getJSONObject("result").getString("data")).getIntValue("batchId"));
        r = api(11, "{'type': '4', 'schemeId': 5, 'batchId': 7, 'tarModelId': 7, 'tarBizModelId': 8, 'tenantInfo': 'ten'}");
        // No notice has batch 7, so the read fails with errorCode 001.
        assertEquals("001", r.getJSONObject("result").getString("errorCode"));
        // Any type outside 1 to 4 is refused with this message.
        assertEquals("type is unkown", api(11, "{'type': '9'}").getJSONObject("result").getString("message"));
    }
}
