package kd.epm.epbs.business.rules.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Runs;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;

/** G1 (script rules): a rule script runs on the script engine and leaves its log row; a failing one its error. */
class RuleExecuteServiceHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    void scriptRules() throws Exception {
        Runs.run("--data", "rules/seed.json", "call", ScopeInfo.class.getName(), "parseDimStr", "rules/g2-parse.json");
        Map<Long, String> ok = RuleExecuteServiceHelper.executeBizRuleScript(new RuleScriptBuilder(1L, 0L)
                .append("var total = ROUND(ABS(-2.345), 2);").append("if (total != 2.35) { throw 'wrong ' + total; }"));
        assertTrue(ok.isEmpty(), ok.toString());
        Map<Long, String> failed = RuleExecuteServiceHelper.executeBizRuleScript(new RuleScriptBuilder(1L, 0L).append("nosuch();"));
        assertTrue(failed.get(-1L).contains("nosuch"), failed.toString());
        List<Map<String, Object>> logs = (List<Map<String, Object>>) EntityStore.get().dump().get("emr_rule_log");
        assertEquals(2, logs.size());
        assertEquals("1", String.valueOf(logs.get(0).get("executestatus")));
        assertEquals("alice", logs.get(0).get("username"));
        assertEquals("2", String.valueOf(logs.get(1).get("executestatus")));
        assertTrue(String.valueOf(logs.get(1).get("opdesc")).contains("\"nosuch\" is not defined"));
    }
}
