package kd.epm.epbs.business.userSelect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Runs;

/** H19: a user's form config is read and saved per user, record and form; the picker remembers an allowed model. */
class UserFormConfigHelperTest {

    @Test
    void readsSavesConfigAndRemembersModel() throws Exception {
        String helper = UserFormConfigHelper.class.getName();
        assertEquals(120, Runs.run("--data", "h19/seed.json", "call", helper, "getConfig", "h19/get.json")
                .getJSONObject("result").getIntValue("width"));
        assertEquals("{\"width\":200}", Runs.run("--data", "h19/seed.json", "--dump", "call", helper, "saveConfig", "h19/save.json")
                .getJSONObject("entities").getJSONArray("epbs_userformconfig").getJSONObject(0).getString("json"));
        assertEquals(1L, Runs.run("--data", "h19/seed.json", "call", UserQuerySelectHelper.class.getName(), "get", "h19/mem.json")
                .getJSONObject("result").getLongValue("modelId"));
    }
}
