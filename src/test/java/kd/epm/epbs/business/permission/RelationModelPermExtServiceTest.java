/*
 * Checks which relational business models of model 1 a user may see, through
 * RelationModelPermExtService with the model id as the only argument. The parameter
 * IsEnableRelationDataPerm switches the filtering on. The service then collects a denied set from
 * the data roles the user reaches, directly or through a user group. getQFilter turns that set
 * into an "id NOT IN" filter.
 */
package kd.epm.epbs.business.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The relational business models a user's roles do not grant are filtered out; admins and switched-off see all. */
class RelationModelPermExtServiceTest {

    /**
     * Models 31 and 32 are type 0 and 33 is type 1. User 12 holds the role id on model 1. User 11
     * reaches role 100 through group 900 (usertype 2) and role 200 directly (usertype 1). The tree
     * links role 100 to model 31 with type 1 and role 200 to model 32 with type 2.
     */
    static String seed(long user, boolean on) {
        return "{'context': {'userId': " + user + "}, 'entities': {'epbs_paramsetting': [{'model': 0, 'number': 'IsEnableRelationDataPerm',"
                + " 'value': '" + on + "'}], 'epbs_model': [{'id': 1, 'number': 'M1', 'srcappnum': 'epbs'}],"
                + " 'epbs_bizmodel': [{'id': 31, 'number': 'R31', 'model': 1, 'type': '0'}, {'id': 32, 'number': 'R32', 'model': 1, 'type': '0'},"
                + " {'id': 33, 'number': 'C33', 'model': 1, 'type': '1'}],"
                + " 'perm_userrole': [{'user': 12, 'role': '3VK4H5=JCWAD', 'org': 1, 'dimtype': 'epbs_model'}],"
                + " 'epbs_usergroup_user': [{'usergroup': 900, 'user': 11}],"
                + " 'epbs_dataperm_roleuser': [{'role_id': 100, 'usertype': '2', 'user': 900}, {'role_id': 200, 'usertype': '1', 'user': 11}],"
                + " 'epbs_dataperm_tree': [{'role': 100, 'model': 31, 'entitynumber': 'emr_bizmodel', 'type': '1'},"
                + " {'role': 200, 'model': 32, 'entitynumber': 'emr_bizmodel', 'type': '2'}]}}";
    }

    /**
     * Returns the "result" object, which carries hasAllPerm and data.
     */
    static JSONObject run(long user, boolean on, String method) {
        return MiscRun.run(seed(user, on), "[1]", "call",
                "kd.epm.epbs.business.permission.data.service.RelationModelPermExtService", method).getJSONObject("result");
    }

    @Test
    void dataScope() {
        JSONObject limited = run(11, true, "getPermCollectionResultWithNoPerm");
        assertEquals(Boolean.FALSE, limited.getBoolean("hasAllPerm"));
        // Only 32 ends up in the denied list: it is the model tied to role 200, whose tree row has
        // type 2.
        assertEquals("[32]", limited.getJSONArray("data").toJSONString());
        assertEquals("id NOT IN (32)", run(11, true, "getQFilter").getString("data"));
        // User 12, bound to the role on model 1, gets every model.
        assertEquals(Boolean.TRUE, run(12, true, "getPermCollectionResultWithNoPerm").getBoolean("hasAllPerm"));
        // With the parameter false, user 11 is no longer limited.
        JSONObject off = run(11, false, "getQFilter");
        assertEquals(Boolean.TRUE, off.getBoolean("hasAllPerm"));
    }
}
