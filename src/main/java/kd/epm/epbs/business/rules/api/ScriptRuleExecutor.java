/*
 * Runs each rule of a Rules instance as a script and records the outcome in a trace log keyed by
 * the rule id. Every rule gets its own Outline and ComputingContext built from the shared common
 * parameters, and each script is named after the rules' number. The first failure writes an error
 * message to the trace log and is rethrown, so the rules after it do not run.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.Outline;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;

/**
 * 脚本规则执行器
 */
public class ScriptRuleExecutor extends AbstractRuleExecutor {
    private final static Log LOG = LogFactory.getLog(DefaultRuleExecutor.class);


    @Override
    public void doExecute(Rules rules, Map<String, Object> args) {
        // When the base executor says to skip, neither the trace log nor the engine is touched.
        if (isSkipExecute()) {
            return;
        }

        //公共维度
        BizRuleExecParam commonParam = RuleUtil.map2BizRuleExecParam(args);

        long ruleId = rules.getId();
        // Fetches the trace map cached for this rule id, creating an insertion-ordered one when
        // none exists.
        Map<Long, List<String>> traceLog = TraceLogCache.get(ruleId, LinkedHashMap::new);
        for (Rule rule : rules) {
            try {

                // A new outline and context per rule, so state left by one script does not carry
                // into the next.
                IOutline outline = new Outline();

                ComputingContext ctx = ComputingContext.create(outline, rules, rule, commonParam);
                ctx.setScriptName(rules.getNumber());
                outline.setComputingContext(ctx);
                RulesEngine rulesEngine = createRulesEngine(ctx);
                rulesEngine.execute(rule.getContent());
                // Success adds an empty message list for the rule only when the map has nothing
                // yet, so an earlier entry is never overwritten.
                if (traceLog.isEmpty()) {
                    traceLog.put(ruleId, new ArrayList<>());
                }

            } catch (Exception e) {
                LOG.error("olap operator: excute script(" + rule.getContent() + "), result: failure, spendtime ", e);
                List<String> messages = new ArrayList<>();
                // Failure replaces any existing entry for the rule with a single message that
                // pairs the rule number with the error text from getErrMsg.
                traceLog.put(ruleId, messages);
                messages.add(String.format(ResManager.loadKDString("%1$s规则%2$s", "ScriptRuleExecutor_1", "epm-epbs-business", new Object[0]), rules.getNumber(), getErrMsg(e, rules.isDebug())));
                throw e;
            }
        }
    }
}
