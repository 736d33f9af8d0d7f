package kd.epm.epbs.business.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** D20: the console pushes an OLAP datasource: an existing one updated, a new one added; a password sent unencrypted refused. */
class DatasourceHelperTest {

    static JSONObject push(String input) throws Exception {
        return MiscRun.run("d20/seed.json", "d20/" + input, "call", DatasourceHelper.class.getName(), "doCustomService");
    }

    @Test
    void d20Push() throws Exception {
        JSONObject r = push("update.json");
        assertTrue(r.getJSONObject("result").getBooleanValue("success"));
        JSONObject row = r.getJSONObject("entities").getJSONArray("epbs_datasource").getJSONObject(0);
        assertEquals("MC推送修改 http://10.0.0.5:8080/bos-olap-webserver/services/httpolap 7Skui6FPpMOemEtLmTN9HA==",
                row.getString("description") + " " + row.getString("dataconnect") + " " + row.getString("password"));
        JSONArray rows = push("new.json").getJSONObject("entities").getJSONArray("epbs_datasource");
        assertEquals("manual", rows.getJSONObject(0).getString("description"));
        assertEquals("10.0.0.9:9090 eb MC推送新增", rows.getJSONObject(1).getString("number") + " "
                + rows.getJSONObject(1).getString("appnum") + " " + rows.getJSONObject(1).getString("description"));
        r = push("plain.json");
        assertFalse(r.getJSONObject("result").getBooleanValue("success"));
        assertTrue(r.getJSONObject("entities").isEmpty());
    }
}
