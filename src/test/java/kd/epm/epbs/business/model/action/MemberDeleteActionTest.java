/*
 * Runs the member delete action on the f1 seed with three different delete requests. Each test
 * checks the action's result, the remaining member tree and the Entity members of each cube.
 * members() renders each tree row as its number, a "+" when it is not a leaf, and its storage
 * type: "E0+2" is a non-leaf E0 of storage type 2, and "M02" is a leaf M0 of type 2. entity()
 * reads the Entity member list of the cube at the given index.
 */
package kd.epm.epbs.business.model.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Members deleted from the tree, their shared copies too, the referenced one refused, the cubes updated. */
class MemberDeleteActionTest {

    private static final String ACTION = "kd.epm.epbs.business.model.action.MemberDeleteAction";

    private static String members(JSONObject out) {
        return out.getJSONObject("entities").getJSONArray("epbs_entitymembertree").stream()
                .map(o -> ((JSONObject) o).getString("number") + (((JSONObject) o).getBooleanValue("isleaf") ? "" : "+")
                        + ((JSONObject) o).getString("storagetype"))
                .collect(Collectors.joining(" "));
    }

    private static JSONArray entity(JSONObject out, int cube) {
        return out.getJSONArray("cubes").getJSONObject(cube).getJSONObject("dimensions").getJSONArray("Entity");
    }

    @Test
    void deletesLeafParentAndSharesButNotReferenced() throws Exception {
        JSONObject out = MiscRun.run("f1/seed.json", "f1/delete.json", "call", ACTION, "doAction");
        JSONObject result = out.getJSONObject("result");
        // One member is refused, so the whole result reports no success even though others were
        // deleted.
        assertFalse(result.getBooleanValue("success"));
        // These are the ids of the deleted members, in the order the action reports them.
        assertEquals("[1004,1002]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("成员被引用，不允许删除。", result.getJSONArray("allErrorInfo").getJSONObject(0).getString("message"));
        // E1 with E11, E12 and its shared copy under M0 are gone; M0 is a leaf again and no longer of storage type 5
        assertEquals("E0+2 E21 M02", members(out));
        // Cube 0 loses E1 and its children, and cube 1 keeps only M0.
        assertEquals("[\"E0\",\"E2\"]", entity(out, 0).toJSONString());
        assertEquals("[\"M0\"]", entity(out, 1).toJSONString());
    }

    @Test
    void sharedCopyLeavesTheCubeOfItsView() throws Exception {
        JSONObject out = MiscRun.run("f1/seed.json", "f1/share.json", "call", ACTION, "doAction");
        // Deleting the shared copy leaves every original member in cube 0, while cube 1 holds only
        // M0.
        assertEquals("[\"E0\",\"E1\",\"E2\",\"E11\",\"E12\"]", entity(out, 0).toJSONString());
        assertEquals("[\"M0\"]", entity(out, 1).toJSONString());
    }

    @Test
    void childOfSharedParentGoesWithTheParentWhateverTheOrder() throws Exception {
        JSONObject out = MiscRun.run("f1/seed.json", "f1/sharedparent.json", "call", ACTION, "doAction");
        // No error is reported. The tree keeps E1's subtree, and M0 is back to a leaf of type 2.
        assertEquals("[]", out.getJSONObject("result").getJSONArray("allErrorInfo").toJSONString());
        assertEquals("E0+2 E1+1 E21 E111 E121 M02", members(out));
    }
}
