/*
 * A config-rule script segment that adds a fixed rule type, an id and a priority to a named
 * script. Rules builds it from a segment row, passing the row id and the row seq as priority, and
 * its model id is always 0. toString returns the script content.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 配置规则脚本段
 */
public class EmrConfigRuleSegment extends SimpleScriptInfo implements Rule {
    private final long id;
    private final int priority;

    public EmrConfigRuleSegment(String name, String content, long id, int priority) {
        super(name, content);
        this.id = id;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return getContent();
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return RuleTypeEnum.CONFIG_CONFIGRULE;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public long getBizModelId() {
        return 0L;
    }
}
