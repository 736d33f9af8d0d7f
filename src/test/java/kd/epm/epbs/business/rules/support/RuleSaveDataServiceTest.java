/*
 * Runs seeded rules through RuleExecuteServiceHelper.executeBizRules and checks what RUNS and
 * CLEAR wrote. Cube results are read from "cubes" in the output, and relational results are read
 * with Database.query on t_rm1. The input files choose the rule and its scope, while every run
 * starts from the same seed file.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Database;
import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

/**
 * Seeded rules of rules/g3-seed.json write through RUNS into the cube model BM1 (cube C1),
 * the MDDX model BM5 (cube C5) and the relational model RM1 (table t_rm1, through the compute platform when C() is
 * used); CLEAR empties an MDDX measure.
 */
class RuleSaveDataServiceTest {

    /**
     * An empty result list means no rule reported an error, so every run must return "[]".
     */
    private static JSONObject run(String input) throws Exception {
        JSONObject out = MiscRun.run("rules/g3-seed.json", input, "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules");
        assertEquals("[]", out.getString("result"));
        return out;
    }

    /** The cells of a cube as "Entity/Account=value" of one measure, in cube order. */
    private static String cells(JSONObject out, int cube, String measure) {
        StringBuilder sb = new StringBuilder();
        // Cube index 0 is C1 of BM1, and index 1 is C5 of the MDDX model BM5.
        for (Object o : out.getJSONArray("cubes").getJSONObject(cube).getJSONArray("cells")) {
            JSONObject c = (JSONObject) o;
            sb.append(c.getString("Entity")).append('/').append(c.getString("Account")).append('=').append(c.get(measure)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void runsWrites() throws Exception {
        // ROUND over chained divisions (ROUND(a/b,2)) on the rule's own cube, in the scope Entity E1
        JSONObject cube = run("rules/g3-cube.json");
        // Only E1/A3 is written, and it holds the two-decimal rounding of the divisions.
        assertEquals("E1/A1=100 E1/A2=50 E2/A1=30 E1/A3=6.67", cells(cube, 0, "FMONEY"));
        // the rules app's request ends with the run, so its cube write leaves the rule's trace-op row
        assertEquals("81", cube.getJSONObject("entities").getJSONArray("epbs_olap_log_trace").getJSONObject(0).getString("extinfo"));
        // C() inside ROUND and after it: each keeps its own placeholder, ROUND(100 / 50, 2) + 50 (the last one does not take the first's)
        assertEquals("E1/A1=100 E1/A2=50 E2/A1=30 E1/A3=52.00", cells(run("rules/g3-cube-nested.json"), 0, "FMONEY"));
        // Reads the Qty measure of the MDDX cube.
        assertEquals("E1/A1=30 E2/A1=2", cells(run("rules/g3-mddx.json"), 1, "Qty"));
        // a target without C() (as CLEAR writes it) names no measure; the MDDX write takes it rather than refusing it
        assertEquals("E1/A1=1 E2/A1=null", cells(run("rules/g3-mddx-clear.json"), 1, "Qty"));
        // "Account@A2,Amount = 75" in the scope Entity E1: the spaces around the target are not read as part of the field
        JSONObject rel = run("rules/g3-rel.json");
        // The rule that ran is logged under the number REL.
        assertEquals("REL", rel.getJSONObject("entities").getJSONArray("emr_rule_log").getJSONObject(0).getString("rulenumber"));
        // The query result is serialized to JSON and parsed back so its rows compare as text. The
        // amounts carry six decimals.
        JSONArray rows = JSON.parseObject(JSON.toJSONString(Database.query("select fid, famount from t_rm1 order by fid", new Object[0]))).getJSONArray("rows");
        // Only row 2 changes, set to 75. Rows 1 and 3 keep their seeded amounts.
        assertEquals("[[1,100.000000],[2,75.000000],[3,30.000000]]", rows.toJSONString());
        // C() on the relational model goes to the compute platform: Amount doubled on the rows of Entity E1
        run("rules/g3-rel-calc.json");
        rows = JSON.parseObject(JSON.toJSONString(Database.query("select fid, famount from t_rm1 order by fid", new Object[0]))).getJSONArray("rows");
        // Rows 1 and 2 are doubled. Row 2 reads 100, not the 150 that doubling 75 would give, so
        // this run did not see the earlier run's 75.
        assertEquals("[[1,200.000000],[2,100.000000],[3,30.000000]]", rows.toJSONString());
        // an expression without C() is computed on each row of the scope (not written as the text 'famount * 2 + 1')
        run("rules/g3-rel-expr.json");
        rows = JSON.parseObject(JSON.toJSONString(Database.query("select fid, famount from t_rm1 order by fid", new Object[0]))).getJSONArray("rows");
        // Row 2 is 50 * 2 + 1 = 101, while rows 1 and 3 keep their seeded values.
        assertEquals("[[1,100.000000],[2,101.000000],[3,30.000000]]", rows.toJSONString());
    }
}
