/*
 * Runs DatasourceHelper.doCustomService with console push payloads from d20 and checks the
 * epbs_datasource rows it writes. An existing datasource is updated, a new one is appended after
 * the seeded rows, and refused or unreachable pushes write nothing. The second test builds an OLAP
 * connection string through OlapManagerHelper from a separate seed.
 */
package kd.epm.epbs.business.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.util.OlapManagerHelper;

/** The console pushes an OLAP datasource: an existing one updated, a new one added; a password sent unencrypted refused. */
class DatasourceHelperTest {

    static JSONObject push(String input) throws Exception {
        // Every push starts from the same d20 seed, so each case sees only the seeded rows and not
        // those of an earlier push.
        return MiscRun.run("d20/seed.json", "d20/" + input, "call", DatasourceHelper.class.getName(), "doCustomService");
    }

    @Test
    void pushDatasources() throws Exception {
        // update.json pushes an address for a datasource that already exists in the seed.
        JSONObject r = push("update.json");
        assertTrue(r.getJSONObject("result").getBooleanValue("success"));
        JSONObject row = r.getJSONObject("entities").getJSONArray("epbs_datasource").getJSONObject(0);
        // The updated row's dataconnect is the pushed address plus the bos-olap-webserver service
        // path. Its password is stored in ciphered form.
        assertEquals("MC推送修改 http://10.0.0.5:8080/bos-olap-webserver/services/httpolap 7Skui6FPpMOemEtLmTN9HA==",
                row.getString("description") + " " + row.getString("dataconnect") + " " + row.getString("password"));
        // The seeded manual row stays first. The new datasource is appended with number host:port
        // and appnum eb.
        JSONArray rows = push("new.json").getJSONObject("entities").getJSONArray("epbs_datasource");
        assertEquals("manual", rows.getJSONObject(0).getString("description"));
        assertEquals("10.0.0.9:9090 eb MC推送新增", rows.getJSONObject(1).getString("number") + " "
                + rows.getJSONObject(1).getString("appnum") + " " + rows.getJSONObject(1).getString("description"));
        // plain.json carries a password that is not encrypted.
        r = push("plain.json");
        assertFalse(r.getJSONObject("result").getBooleanValue("success"));
        // A refused push leaves no entity rows at all.
        assertTrue(r.getJSONObject("entities").isEmpty());
        // an address the cube server does not answer at (the stand-in answers only at the addresses it is given)
        r = push("offline.json");
        // The connection check fails before any row is saved.
        assertEquals("多维数据源连接失败。", r.getJSONObject("result").getString("message"));
        assertTrue(r.getJSONObject("entities").isEmpty());
    }

    /** A cube connects through the datasource of its model's app (eb for bgmd), user name decrypted, password given (e.g. not the first row, with its user name still ciphered and no password). */
    @Test
    void cubeConnectsThroughItsAppsDatasource() throws Exception {
        // conn.json names a cube whose model belongs to bgmd, so the lookup goes through the eb
        // app's datasource.
        JSONObject r = MiscRun.run("d20/conn-seed.json", "d20/conn.json", "call", OlapManagerHelper.class.getName(), "getOlapConnection");
        // Drops the cached connections for datasources 5 and 6 that this lookup may have filled,
        // so other runs build their own from their own seeds.
        DataConnectCacheUtil.clearDataSourceCache(Arrays.asList(5L, 6L));
        // The string joins cube, database, server, user and password as semicolon-separated
        // key=value pairs. The user name appears decrypted and the password is present.
        assertEquals("cube=CB;database=2;server=http://10.0.0.9:9090/bos-olap-webserver/services/httpolap;user=olapeb;password=yRfkr4VI0nZM6n2CCeipxS==",
                r.getJSONObject("result").getString("connectionString"));
    }
}
