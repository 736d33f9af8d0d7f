package kd.epm.epbs.business.rules.api;

/**
 * 批量配置计算规则执行器: the segments run as scripts; whether the rule runs at all is decided
 * before, by RuleExecuteServiceHelper (entity default currency against the given currency).
 */
public class PcCalcRuleExecutor extends ScriptRuleExecutor {
}
