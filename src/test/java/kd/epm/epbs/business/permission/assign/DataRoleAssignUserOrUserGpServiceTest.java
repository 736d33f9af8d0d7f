/*
 * Runs assignUserOrUserGpToRole on the h12 seed and input files and compares the resulting
 * role-user rows, flattened to role/usertype/user.
 */
package kd.epm.epbs.business.permission.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Assigning adds only users without a record; unassigning removes only existing records of that user type. */
class DataRoleAssignUserOrUserGpServiceTest {

    @Test
    void assignsAndUnassignsUsersOfRoles() throws Exception {
        JSONArray rows = MiscRun.run("h12/seed.json", "h12/input.json", "call", DataRoleAssignUserOrUserGpService.class.getName(), "assignUserOrUserGpToRole").getJSONObject("entities").getJSONArray("epbs_dataperm_roleuser");
        List<String> left = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            left.add(r.getString("role_id") + "/" + r.getString("usertype") + "/" + r.getString("user"));
        }
        // The expected list is in stored order: the seeded rows remaining, followed by the rows
        // the assignment added.
        assertEquals("[100/1/8, 100/2/8, 200/1/9, 100/1/10, 200/1/11]", left.toString());
    }
}
