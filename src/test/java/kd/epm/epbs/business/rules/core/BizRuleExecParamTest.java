/*
 * Round-trips rule execution parameters through toMap and RuleUtil.map2BizRuleExecParam, and
 * checks the lookups of FieldConditionEnum. It also runs executeBizRules from files and reads the
 * log row it writes, then checks a config-rule segment's type, model id and ordering.
 */
package kd.epm.epbs.business.rules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/** Rule execution parameters to the argument map and back; config-rule segments; field conditions. */
class BizRuleExecParamTest {

    @Test
    void roundTrip() throws Exception {
        // The code read from the input file resolves to MORETHAN.
        assertEquals("MORETHAN", MiscRun.run(null, "rules/g8-code.json", "call", FieldConditionEnum.class.getName(), "getEnumFromCode")
                .getString("result"));
        // from host.Main: the parameters go to the rules app as their map and come back into the rule's log row
        com.alibaba.fastjson.JSONObject log = MiscRun.run("rules/seed.json", "rules/g8-params.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules").getJSONObject("entities").getJSONArray("emr_rule_log").getJSONObject(0);
        // The log row records the type and trigger id from the execution parameters in the input
        // file.
        assertEquals(RuleLogTypeEnum.TASK.getValue(), log.getString("type"));
        assertEquals(9L, log.getLongValue("triggerid"));
        assertEquals(FieldConditionEnum.NOT_IN, FieldConditionEnum.getEnumFromCondition("not in"));
        // The except condition of NOT_IN is its opposite, "in".
        assertEquals("in", FieldConditionEnum.NOT_IN.getExceptCondition());

        BizRuleExecParam param = new BizRuleExecParam();
        // Adds an Entity pair of id 1002 and number E1, which comes back as p1 and p2 of the
        // dimension-member pair.
        param.addCommonParamPair("Entity", 1002L, "E1");
        param.getMergeCommonParam().setRoute("R1");
        param.setEventType(EventTypeEnum.L12);
        param.setRuleLogType(RuleLogTypeEnum.TASK);
        param.setTriggerId(9L);
        param.setNotSort(true);
        param.setExecTaskId("t1");
        param.setParamSize(2);
        Map<String, Object> args = param.toMap();
        // setNotSort is stored in the map under the key "doNotSort".
        assertEquals(true, args.get("doNotSort"));
        BizRuleExecParam back = RuleUtil.map2BizRuleExecParam(args);
        assertEquals("E1", back.getCommonParam().getDimMemberPair("Entity").p2);
        assertEquals(1002L, back.getCommonParam().getDimMemberPair("Entity").p1.longValue());
        assertEquals("R1", back.getMergeCommonParam().getRoute());
        assertEquals(EventTypeEnum.L12, back.getEventType());
        assertEquals(RuleLogTypeEnum.TASK, back.getRuleLogType());
        assertEquals(9L, back.getTriggerId().longValue());
        assertTrue(back.isNotSort());
        assertEquals("t1", back.getExecTaskId());
        assertEquals(2, back.getParamSize().intValue());
        // Equal key sets show that converting back and mapping again neither drops nor adds an
        // entry.
        assertEquals(args.keySet(), back.toMap().keySet());

        // The segment is built from a name, a script, 5L and 2.
        EmrConfigRuleSegment segment = new EmrConfigRuleSegment("s", "RUNS('x')", 5L, 2);
        assertEquals(RuleTypeEnum.CONFIG_CONFIGRULE, segment.getRuleType());
        // The segment is built without a business model, so its model id reads 0.
        assertEquals(0L, segment.getBizModelId());
        // Against a segment with the same name and last argument but 6L and another script, this
        // one sorts first.
        assertTrue(segment.compareTo(new EmrConfigRuleSegment("s", "RUNS('y')", 6L, 2)) < 0);
    }
}
