/*
 * An immutable pair of a message and its level, set once by the constructor; a null level or text
 * is stored as given.
 */
package kd.epm.epbs.business.rules.support.log;

/**
 * One message a rule script logged.
 */
public class BizRuleDebugLogInfo {

    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
