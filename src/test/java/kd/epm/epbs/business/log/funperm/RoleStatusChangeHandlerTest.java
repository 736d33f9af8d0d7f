/*
 * Checks that disabling roles writes one function-permission log row per role found in perm_role.
 * Each row takes the user id and client address from the seeded request context. Ids that match no
 * role are skipped, and the rows land in the output's entities under epbs_functionpermlog.
 */
package kd.epm.epbs.business.log.funperm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Disabling roles writes one function-permission log per known role, with the current user and client. */
class RoleStatusChangeHandlerTest {

    static final String SEED = "{'now': '2026-02-01 09:00:00', 'context': {'userId': 42, 'loginIP': '10.0.0.9'},"
            + " 'entities': {'perm_role': [{'id': 1, 'number': 'R1', 'name': 'Role one'}, {'id': 2, 'number': 'R2', 'name': 'Role two'}]}}";

    @Test
    void roleDisableLogs() {
        // The arguments are the role ids, false for disable, and the app number. Id 3 has no role,
        // so only two rows are expected.
        JSONObject r = MiscRun.run(SEED, "[[1, 2, 3], false, 'bcm']", "call",
                "kd.epm.epbs.business.log.funperm.RoleStatusChangeHandler", "logHandler");
        JSONArray logs = r.getJSONObject("entities").getJSONArray("epbs_functionpermlog");
        assertEquals(2, logs.size());
        JSONObject first = logs.getJSONObject(0);
        // The role's number and name fill the user fields of the log row.
        assertEquals("R1", first.getString("usernumber"));
        assertEquals("Role one", first.getString("username"));
        assertEquals("角色禁用", first.getString("operation"));
        // The model id is the same fixed value for every role log and is checked as written.
        assertEquals(17299999999L, first.getLongValue("modelid"));
        assertEquals("bcm", first.getString("appnumber"));
        // The modifier id and client address come from the seeded context's userId 42 and loginIP.
        assertEquals(42, first.getIntValue("modifierid"));
        assertEquals("10.0.0.9", first.getString("clientaddress"));
        assertEquals("2026-02-01 09:00", first.getString("modifytime").substring(0, 16)); // the clock runs on from the seed's time
    }
}
