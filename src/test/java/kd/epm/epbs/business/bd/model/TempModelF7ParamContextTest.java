/*
 * Calls getEffectiveModelIds through the host and compares the returned id array as JSON text.
 */
package kd.epm.epbs.business.bd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;

/**
 * The models a picker shows the user: administered (model admin role), granted through a user group
 * (epbs_modelperm) and, unless only managed ones are wanted, those where a role holds the query item.
 */
class TempModelF7ParamContextTest {

    private static String ids(String input) throws Exception {
        return MiscRun.run("f17/seed.json", input, "call", TempModelF7ParamContext.class.getName(), "getEffectiveModelIds").getJSONArray("result").toJSONString();
    }

    @Test
    void visibleModels() throws Exception {
        // Both inputs share the f17 seed; the second gives a subset of the first's models and
        // leaves out model 4.
        assertEquals("[1,2,4]", ids("f17/effective.json"));
        assertEquals("[1,2]", ids("f17/limited.json"));
    }
}
