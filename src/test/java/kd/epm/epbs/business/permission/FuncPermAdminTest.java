/*
 * Runs three administrator paths of EpbsFuncPermHelper through MiscRun.run. Each run gets its own
 * seed, a JSON argument list, the call mode, and the class and method names, and the test then
 * reads the "tables" or "entities" it returns. The first test upgrades the model role's item rows,
 * binds users to the role and then removes every binding of a model. The second test binds a user
 * group and appends registered items while keeping the role's existing rows. Every run starts from
 * its own seed text, so no step sees the rows an earlier step wrote.
 */
package kd.epm.epbs.business.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The model administrator role gets the app's registered items, users are bound and all is removed. */
class FuncPermAdminTest {

    /**
     * The role id that the seed rows and the assertions share.
     */
    static final String ROLE = "3VK4H5=JCWAD";
    /**
     * Seeds the detail table with two epbs rows for ROLE (i1 and i_old) and one emr row, registers
     * epbs items i1 on e1 and i2 on e2, and binds user 3 to role X on org 8 in epbs_model.
     */
    static final String SEED = "{'sql': ['create table t_perm_rolepermdetial (froleid varchar(64), fbizappid varchar(64),"
            + " fentitytypeid varchar(64), fpermitemid varchar(64))',"
            + " 'insert into t_perm_rolepermdetial values (`" + ROLE + "`, `epbs`, `e1`, `i1`), (`" + ROLE + "`, `epbs`, `e1`, `i_old`),"
            + " (`" + ROLE + "`, `emr`, `e9`, `i9`)'],"
            + " 'entities': {'epbs_permitemreg': [{'appnum': 'epbs', 'formid': 'f1', 'btnkey': 'b1', 'tarformid': 'e1', 'permitemid': 'i1'},"
            + " {'appnum': 'epbs', 'formid': 'f1', 'btnkey': 'b2', 'tarformid': 'e2', 'permitemid': 'i2'}],"
            + " 'perm_userrole': [{'user': 3, 'role': 'X', 'org': 8, 'dimtype': 'epbs_model'}]}}";
    static final String HELPER = "kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper";

    /**
     * Flattens each detail row to "app:entity:item" so the assertions can test membership without
     * depending on row order.
     */
    static List<String> items(JSONObject r) {
        List<String> out = new ArrayList<>();
        JSONArray rows = r.getJSONObject("tables").getJSONArray("t_perm_rolepermdetial");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            out.add(row.getString("fbizappid") + ":" + row.getString("fentitytypeid") + ":" + row.getString("fpermitemid"));
        }
        return out;
    }

    @Test
    void upgradeAssignRemove() {
        // The seed's three rows become i1, i2 and the emr row, still three in all: the epbs rows
        // now match the registry, i_old is gone, and the other app's row is kept.
        JSONObject r = MiscRun.run(SEED, "[]", "call", HELPER, "upgradeModelRolePermItemWithEPBS");
        List<String> items = items(r);
        assertEquals(3, items.size());
        assertEquals(true, items.contains("epbs:e1:i1") && items.contains("epbs:e2:i2") && items.contains("emr:e9:i9"));

        // The argument maps user 5 to orgs 7 and 8. The seed's single binding grows to five rows,
        // and the second of them carries ROLE.
        r = MiscRun.run(SEED, "[{'5': [7, 8]}, true]", "call", HELPER, "roleAssignUserWithEpbs");
        JSONArray bound = r.getJSONObject("entities").getJSONArray("perm_userrole");
        assertEquals(5, bound.size());
        assertEquals(ROLE, bound.getJSONObject(1).getString("role"));

        // The seed's only binding is on org 8, so removing all permissions of model 8 leaves the
        // table empty.
        r = MiscRun.run(SEED, "[[8]]", "call", HELPER, "removeAllPermOfModel");
        assertEquals(0, r.getJSONObject("entities").getJSONArray("perm_userrole").size());
    }

    /** A group bound to the model under another role is bound to this one too; appending keeps the role's other items. */
    @Test
    void groupsBoundPerRoleAndItemsAppended() {
        // Group 5 starts bound to model 8 under role X only. The call leaves three rows, the
        // second bound to ROLE with dimtype epbs_model.
        JSONObject r = MiscRun.run("{'entities': {'perm_usrgrprole': [{'usrgrpid': 5, 'role': 'X', 'dimid': 8, 'dimtype': 'epbs_model'}]}}",
                "[8, [], [5]]", "call", HELPER, "roleAssignUserGroupWithEpbs");
        JSONArray groups = r.getJSONObject("entities").getJSONArray("perm_usrgrprole");
        assertEquals(3, groups.size());
        assertEquals(ROLE + ":epbs_model", groups.getJSONObject(1).getString("role") + ":" + groups.getJSONObject(1).getString("dimtype"));

        // The replace moves i2's registration from e2 to the target form epbs_model_manager.
        // Appending then gives four rows, keeping i_old next to the new epbs_model_manager:i2.
        r = MiscRun.run(SEED.replace("'f1', 'btnkey': 'b2', 'tarformid': 'e2'", "'f1', 'btnkey': 'b2', 'tarformid': 'epbs_model_manager'"),
                "['" + ROLE + "']", "call", HELPER, "appendEbpsPermItem2FuncRole");
        List<String> items = items(r);
        assertEquals(4, items.size());
        assertEquals(true, items.contains("epbs:e1:i_old") && items.contains("epbs:epbs_model_manager:i2"));
    }
}
