/*
 * Loads the d seed directly instead of through MiscRun. It clears and fills EntityStore table by
 * table, resets the OLAP server and loads the first cube, and runs the seed's SQL. It then
 * evaluates V() formulas in a CalContext whose org is E1 and whose main dimension is Entity. A
 * cell's V() reads a member value from the cube model BM1 or an amount from the relational model
 * RM1, and an unknown model turns into an error in that cell.
 */
package kd.epm.epbs.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.EntityStore;
import kd.bos.olap.server.OlapServer;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;

/** V() reads the cube model BM1 and the relational model RM1 of jobs/d/seed.json (cells of several formulas), and one on an unknown model. */
class VCalculateTest {

    @Test
    void valuesFromBusinessModels() throws Exception {
        // OrderedField keeps the seed's key order when it is parsed.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/d/seed.json")), "UTF-8"), Feature.OrderedField);
        // The store is cleared first so rows left by other tests do not mix with this seed's
        // tables.
        EntityStore.get().clear();
        for (String e : seed.getJSONObject("entities").keySet()) {
            EntityStore.get().load(e, seed.getJSONObject("entities").getJSONArray(e));
        }
        OlapServer.reset();
        JSONArray cubes = seed.getJSONArray("cubes");
        // Only the first cube of the seed is loaded.
        OlapServer.load(cubes.getJSONObject(0));
        for (Object sql : seed.getJSONArray("sql")) {
            host.Database.execute(sql.toString(), null);
        }
        CalContext ctx = new CalContext(1L, 31L, null, 1002L, Collections.emptyList());
        // E1 with mainDim Entity fills the Entity of formulas that leave it out, as in C1 and the
        // A2 term of C2.
        ctx.setOrg("E1");
        ctx.setProperty("mainDim", "Entity");
        Map<String, Object> cells = new LinkedHashMap<>();
        cells.put("C1", "=V(\"BM1\",\"Account.A1\")");
        cells.put("C2", "=V(\"BM1\",\"Entity.E2\",\"Account.A1\")+V(\"BM1\",\"Account.A2\")");
        cells.put("C3", "=V(\"RM1\",\"Entity.E1\",\"Amount\")");
        // E12 has no data in the cube.
        cells.put("C4", "=V(\"BM1\",\"Entity.E12\",\"Account.A1\")");
        cells.put("C5", "=V(\"BMX\",\"Account.A1\")+1");
        // Results keep the insertion order of the LinkedHashMap, which the string compare below
        // relies on.
        Map<String, Object> r = new CalculateService(ctx).calculate(cells);
        // an unknown business model gives the handle's error, not the formula's internal name
        assertTrue(r.remove("C5") instanceof Exception);
        // the context org E1 fills the Entity a formula leaves out; E12 has no data and counts as 0
        assertEquals("{C1=100, C2=80, C3=150.000000, C4=0}", r.toString());
    }
}
