package kd.epm.epbs.business.rules.api;

/**
 * 配置计算规则执行器: configured calculation segments are scripts, run one after another like a
 * script rule.
 */
public class DefaultRuleExecutor extends ScriptRuleExecutor {
}
