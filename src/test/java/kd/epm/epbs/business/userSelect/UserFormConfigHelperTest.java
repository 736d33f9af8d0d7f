/*
 * Runs the user form config helpers against one seed with three inputs. getConfig reads the stored
 * width. saveConfig stores the submitted config as JSON in epbs_userformconfig.
 * UserQuerySelectHelper.get returns the remembered model id.
 */
package kd.epm.epbs.business.userSelect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;

/** A user's form config is read and saved per user, record and form; the picker remembers an allowed model. */
class UserFormConfigHelperTest {

    @Test
    void readsSavesConfigAndRemembersModel() throws Exception {
        String helper = UserFormConfigHelper.class.getName();
        assertEquals(120, MiscRun.run("h19/seed.json", "h19/get.json", "call", helper, "getConfig")
                .getJSONObject("result").getIntValue("width"));
        // The saved entity's json holds exactly the submitted width and nothing else.
        assertEquals("{\"width\":200}", MiscRun.run("h19/seed.json", "h19/save.json", "call", helper, "saveConfig")
                .getJSONObject("entities").getJSONArray("epbs_userformconfig").getJSONObject(0).getString("json"));
        assertEquals(1L, MiscRun.run("h19/seed.json", "h19/mem.json", "call", UserQuerySelectHelper.class.getName(), "get")
                .getJSONObject("result").getLongValue("modelId"));
    }
}
