/*
 * A named ad hoc script treated as a rule: its id is always -1, its priority 0 and its business
 * model id 0, so ComputingContext.getBizModelBean returns null for it. The rule type starts as
 * SCRIPT and can be replaced before the run.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * An ad hoc script (a rule with id -1), run against the current business model of its context.
 */
public class RuleScript extends SimpleScriptInfo implements Rule {

    private RuleTypeEnum ruleType = RuleTypeEnum.SCRIPT;

    public RuleScript(String name, String content) {
        super(name, content);
    }

    public void setRuleType(RuleTypeEnum ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return ruleType;
    }

    @Override
    public long getId() {
        return -1L;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public long getBizModelId() {
        return 0L;
    }
}
