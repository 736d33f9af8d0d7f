/*
 * Checks two lookups against fixture data: a display parameter read through MiscRun's "call" mode
 * on the model seed, and the folder and leaf icon pass run over a JSON tree fixture. The icon
 * checks read the first call argument as it stands after the call, so the method under test is
 * expected to change the tree it is given in place.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The dimension display parameter from the parameter settings, and folder and leaf icons of a dimension tree. */
class DimensionParmProviderTest {

    @Test
    void parameterAndTreeIcons() throws Exception {
        JSONObject param = MiscRun.run("model/seed.json", null, "call", DimensionParmProvider.class.getName(), "getDimensionEMR01").getJSONObject("result");
        assertEquals(200, param.getIntValue("maxMemberSize"));
        assertEquals("DIRECTSUB_EXCLUDE", param.getString("displaytype"));

        // No seed is passed, only the tree input, and the method's return value is ignored in
        // favour of the mutated argument.
        JSONObject root = MiscRun.run(null, "f15/tree.json", "call", TreeNodeIconUtil.class.getName(), "setTreeFolderIcon")
                .getJSONArray("args").getJSONObject(0);
        // The root itself gets no icon; only nodes below it are marked.
        assertNull(root.getString("icon"));
        JSONArray dims = root.getJSONArray("children");
        // e0 is the first child of the first dimension; it has children, so it gets the folder
        // icon, while its second child and its first child's first child are leaves.
        JSONObject e0 = dims.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(TreeNodeIconUtil.FOLDER_ICON, e0.getString("icon"));
        assertEquals(TreeNodeIconUtil.LEAF_ICON, e0.getJSONArray("children").getJSONObject(1).getString("icon"));
        assertEquals(TreeNodeIconUtil.LEAF_ICON, e0.getJSONArray("children").getJSONObject(0).getJSONArray("children")
                .getJSONObject(0).getString("icon"));
        // A dimension node is checked on its own: the second dimension is marked as a leaf.
        assertEquals(TreeNodeIconUtil.LEAF_ICON, dims.getJSONObject(1).getString("icon"));
    }
}
