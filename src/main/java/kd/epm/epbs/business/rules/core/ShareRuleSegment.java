/*
 * A named rule script with an id and a priority, whose rule type never varies. Its business model
 * id is always 0, so ComputingContext.getBizModelBean returns null for it, and a RUNS call in it
 * finds its model only through a leading scope.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 共享规则脚本段: its type is fixed to CONFIG_SHARE, its business model is the rule's current one (0).
 */
public class ShareRuleSegment extends SimpleScriptInfo implements Rule {

    private final long id;
    private final int priority;

    public ShareRuleSegment(String name, String content, long id, int priority) {
        super(name, content);
        this.id = id;
        this.priority = priority;
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return RuleTypeEnum.CONFIG_SHARE;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public long getBizModelId() {
        return 0L;
    }

    @Override
    public String toString() {
        // The script text is the string form, so logs show the script itself.
        return getContent();
    }
}
