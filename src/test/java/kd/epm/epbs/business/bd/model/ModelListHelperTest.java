/*
 * Calls ModelListHelper's picker-context builders through the host's "call" mode and checks the
 * fields of the returned context. The f17 input files supply the show parameters.
 */
package kd.epm.epbs.business.bd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/**
 * The picker context made from a show parameter: the apps whose models it shows follow the source app
 * (the parameter's app, or the one named in its custom parameters), and the models are those the user may see.
 */
class ModelListHelperTest {

    /**
     * Every case shares the f17 seed; only the input file, i.e. the show parameter, changes.
     */
    private static JSONObject ctx(String input) throws Exception {
        return MiscRun.run("f17/seed.json", input, "call", ModelListHelper.class.getName(), "createTempModelF7Ctx")
                .getJSONObject("result");
    }

    @Test
    void tempModelContext() throws Exception {
        JSONObject epbs = ctx("f17/temp_epbs.json");
        assertEquals("EPBS", epbs.getString("srcAppType"));
        // The list is compared as text, so the order of the app types matters too.
        assertEquals("[\"EPBS\",\"EMR\",\"EPIC\",\"EB\",\"BG\",\"BGMD\",\"CM\"]", epbs.getString("queryAppTypes"));
        // Only models 1 and 2 are visible to the user under this seed.
        assertEquals("[1,2]", epbs.getString("effectiveModelIds"));
        JSONObject bgc = ctx("f17/temp_bgc.json");
        assertEquals("BGC", bgc.getString("srcAppType"));
        // A BGC source queries a smaller set of app types.
        assertEquals("[\"BGMD\",\"EB\",\"BG\"]", bgc.getString("queryAppTypes"));
    }

    /** An entity published to the calling app keeps that app as the source. */
    @Test
    void modelContextOfPublishedApp() {
        // This uses a different seed, where the entity is published to the calling app, and the
        // non-temp builder.
        JSONObject bgmd = MiscRun.run("f17/published-seed.json", "f17/ctx_bgmd.json", "call", ModelListHelper.class.getName(),
                "createModelF7Ctx").getJSONObject("result");
        assertEquals("BGMD", bgmd.getString("srcAppType"));
        assertEquals("[\"BGMD\"]", bgmd.getString("queryAppTypes"));
    }
}
