/*
 * Two message levels, with LOG declared before DEBUG.
 */
package kd.epm.epbs.business.rules.support.log;

/**
 * Level of a message a rule script logs: LOG is kept for every run, DEBUG only for debug runs.
 */
public enum BizRuleDebugLogInfoEnum {
    LOG,
    DEBUG
}
