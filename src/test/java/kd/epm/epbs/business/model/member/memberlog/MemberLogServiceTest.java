/*
 * Runs the member-log service on the f14 seed and input through MiscRun and checks the
 * epbs_member_log rows it writes: one row for each member in the input.
 */
package kd.epm.epbs.business.model.member.memberlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** One epbs_member_log row per member, sharing model, dimension, user, operation and time. */
class MemberLogServiceTest {

    @Test
    void writesOneLogRowPerMember() throws Exception {
        // The rows are read from the dump's entities, in the order they were written.
        JSONArray logs = MiscRun.run("f14/seed.json", "f14/input.json", "call", MemberLogService.class.getName(), "saveMemberLogs").getJSONObject("entities").getJSONArray("epbs_member_log");
        // The f14 input names two members, so two rows are written.
        assertEquals(2, logs.size());
        JSONObject first = logs.getJSONObject(0);
        assertEquals("epbs", first.getString("appNumber"));
        assertEquals("PLAN", first.getString("modelNumber"));
        assertEquals("Entity", first.getString("dimNumber"));
        assertEquals("alice", first.getString("username"));
        assertEquals("成员删除", first.getString("opname"));
        assertEquals("2024-05-01 10:00", first.getString("opdate").substring(0, 16)); // the clock runs on from the seed's time
        // The rows differ only in their member fields: the second one carries its own member
        // number and description.
        assertEquals("A2", logs.getJSONObject(1).getString("memberNumber"));
        assertEquals("paste", logs.getJSONObject(1).getString("opdesc"));
    }
}
