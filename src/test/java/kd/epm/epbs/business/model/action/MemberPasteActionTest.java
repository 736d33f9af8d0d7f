/*
 * Runs the member paste action on the f2 seed twice. Once it moves a cut member and its subtree
 * under another member; once it pastes a member into its own subtree. Each tree row is rendered as
 * longnumber/level/dseq, with "+" for a non-leaf, so the expected string shows the moved rows' new
 * paths and depths.
 */
package kd.epm.epbs.business.model.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** A member cut earlier in the page is pasted with its subtree under another member; a paste into its own subtree is refused. */
class MemberPasteActionTest {

    private static final String ACTION = "kd.epm.epbs.business.model.action.MemberPasteAction";

    @Test
    void movesSubtreeUnderTarget() throws Exception {
        JSONObject out = MiscRun.run("f2/seed.json", "f2/paste.json", "call", ACTION, "doAction");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        String rows = out.getJSONObject("entities").getJSONArray("epbs_entitymembertree").stream().map(o -> (JSONObject) o)
                .filter(o -> o.getLongValue("id") < 9000000001100L)
                .map(o -> o.getString("longnumber") + "/" + o.getString("level") + "/" + o.getString("dseq") + (o.getBooleanValue("isleaf") ? "" : "+"))
                .collect(Collectors.joining(" "));
        // E1 now sits under E2 at level 3 with dseq 3. Its children move to level 4 and keep their
        // order, and E2 becomes a non-leaf.
        assertEquals("E0/1/1+ E0!E2!E1/3/3+ E0!E2/2/2+ E0!E2!E1!E11/4/1 E0!E2!E1!E12/4/2", rows);
        // The paste leaves the page cache empty.
        assertEquals("{}", out.getJSONArray("views").getJSONObject(0).getJSONObject("pageCache").toJSONString());
    }

    @Test
    void refusesLoop() {
        JSONObject error = MiscRun.run("f2/seed.json", "f2/loop.json", "call", ACTION, "doAction").getJSONObject("error");
        // The message names the path the paste would create, with E1 under its own child E11.
        assertTrue(error.getString("message").contains("E0!E1!E11!E1"));
    }
}
