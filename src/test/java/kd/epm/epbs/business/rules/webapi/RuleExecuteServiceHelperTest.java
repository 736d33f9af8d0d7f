/*
 * Runs rule scripts through RuleExecuteServiceHelper and checks both the returned failures and the
 * emr_rule_log rows each run leaves. executeBizRuleScript returns an empty map on success and the
 * error text under key -1 on failure. executeBizRules returns failures keyed by rule id. The
 * nested test polls the data-trace log, since the trace of the RUNS write may land after the call
 * returns.
 */
package kd.epm.epbs.business.rules.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;

/** Script rules: a rule script runs on the script engine and leaves its log row; a failing one its error. */
class RuleExecuteServiceHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    void scriptRules() throws Exception {
        // The seeded dimensions are parsed first so that the script can resolve Account.A1 to its
        // member.
        MiscRun.run("rules/seed.json", "rules/g2-parse.json", "call", ScopeInfo.class.getName(), "parseDimStr");
        // Each appended line throws from inside the script if its check fails, so a wrong ROUND
        // result or member text shows up as an entry in the returned map.
        Map<Long, String> ok = RuleExecuteServiceHelper.executeBizRuleScript(new RuleScriptBuilder(1L, 0L)
                .append("var total = ROUND(ABS(-2.345), 2);").append("if (total != 2.35) { throw 'wrong ' + total; }")
                .append("if (String(Account.A1) != 'Account@A1') { throw 'member ' + Account.A1; }"));
        // An empty map means the script raised nothing. The map's text is shown if it is not
        // empty.
        assertTrue(ok.isEmpty(), ok.toString());
        Map<Long, String> failed = RuleExecuteServiceHelper.executeBizRuleScript(new RuleScriptBuilder(1L, 0L).append("nosuch();"));
        // A standalone script's failure is keyed by -1, and the engine's error text names the
        // undefined function.
        assertTrue(failed.get(-1L).contains("nosuch"), failed.toString());
        List<Map<String, Object>> logs = (List<Map<String, Object>>) EntityStore.get().dump().get("emr_rule_log");
        // One log row per script run, in run order: the successful run first, then the failing
        // one.
        assertEquals(2, logs.size());
        // Status 1 marks the successful run and 2 the failed one, as the next row shows.
        assertEquals("1", String.valueOf(logs.get(0).get("executestatus")));
        assertEquals("alice", logs.get(0).get("username"));
        assertEquals("2", String.valueOf(logs.get(1).get("executestatus")));
        assertTrue(String.valueOf(logs.get(1).get("opdesc")).contains("\"nosuch\" is not defined"));
        // halves round away from zero, as the spreadsheet ROUND does (not toward +infinity: ROUND(-2.5) is -3, not -2)
        JSONObject round = MiscRun.run("rules/seed.json", "rules/g9-round.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRuleScript");
        // The script reports its results as text, which carries the engine's line suffix. -2.345
        // to two places gives -2.35, the mirror image of 2.35 above.
        assertEquals("ROUND(-2.5) = -3, ROUND(2.5) = 3, ROUND(-2.345, 2) = -2.35 (line 1)", round.getJSONObject("result").getString("-1"));
    }

    /** Seeded rules: rule ids sent to the rules app's service run here in sequence order; a disabled rule is skipped. */
    @Test
    void seededRules() throws Exception {
        // A single call runs all the seeded rules the input names. The result array holds one
        // object of failures.
        JSONObject out = MiscRun.run("rules/seed.json", "rules/g1-rules.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules");
        JSONObject failed = out.getJSONArray("result").getJSONObject(0);
        // Exactly one rule failed, so the object has exactly one key.
        assertEquals(1, failed.size());
        assertEquals("ReferenceError: \"nosuch\" is not defined. (line 2)", failed.getString("72"));
        JSONArray logs = out.getJSONObject("entities").getJSONArray("emr_rule_log");
        assertEquals(2, logs.size());
        // R2 is logged before R1, failed, and R1 succeeded. Only two rows means the disabled rule
        // left no log.
        assertEquals("R2", logs.getJSONObject(0).getString("rulenumber"));
        assertEquals(2, logs.getJSONObject(0).getIntValue("executestatus"));
        assertEquals("R1", logs.getJSONObject(1).getString("rulenumber"));
        assertEquals(1, logs.getJSONObject(1).getIntValue("executestatus"));
    }

    /** A rule (g3-seed rule 88) that starts two rule runs of its own, then writes cube C1 through RUNS. */
    @Test
    void nestedRunsRefused() throws Exception {
        JSONObject out = MiscRun.run("rules/g3-seed.json", "rules/g1-nested.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules");
        // the refused first run leaves the outer run bound, so the second is refused too (not admitted: {}) and the RUNS leaves its trace
        assertEquals("first={-1=不允许重复执行} second={-1=不允许重复执行} (line 5)", out.getJSONArray("result").getJSONObject(0).getString("88"));
        boolean traced = false;
        // Polls up to 100 times, 50 ms apart after an immediate first try (about five seconds),
        // until a trace shows the RUNS write to row 4 with its formula.
        for (int i = 0; i < 100 && !traced; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            DynamicObjectCollection traces = LogORM.create().query("emr_datatrace", "id,opdesc", new QFilter[0], "id", 0, 0);
            traced = traces.stream().anyMatch(t -> t.getString("opdesc").contains("\"rowNum\":4") && t.getString("opdesc").contains("Account@A3=Account@A1+1"));
        }
        // Fails if no such trace appeared within the polling window.
        assertTrue(traced);
    }
}
