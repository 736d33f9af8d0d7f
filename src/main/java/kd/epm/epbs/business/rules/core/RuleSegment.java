/*
 * One script segment of a rule, together with the business model it writes;
 * ComputingContext.getBizModelBean reads that id to find the target model, and 0 there means no
 * model. Its id is always 0, and the three-argument constructor sets its priority to 0. Its rule
 * type stays null until setRuleType is called.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 规则逻辑: one segment of a rule, its script and the business model it writes (its owner model).
 */
public class RuleSegment extends SimpleScriptInfo implements Rule {

    private final long bizModelId;
    private final int priority;
    private RuleTypeEnum ruleType;

    public RuleSegment(String name, String content, long bizModelId) {
        this(name, content, bizModelId, 0);
    }

    public RuleSegment(String name, String content, long bizModelId, int priority) {
        super(name, content);
        this.bizModelId = bizModelId;
        this.priority = priority;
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
        return 0L;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public long getBizModelId() {
        return bizModelId;
    }

    @Override
    public String toString() {
        return getContent();
    }
}
