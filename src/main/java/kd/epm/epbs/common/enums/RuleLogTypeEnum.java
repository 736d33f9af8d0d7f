/*
 * Maps the rule-log kinds to the text codes "0", "1" and "2" stored in the log's type field.
 */
package kd.epm.epbs.common.enums;

/**
 * 规则日志类型 (the rule log's "type" field).
 */
public enum RuleLogTypeEnum {
    RULE_DEBUG("0"),
    TASK("1"),
    TASK_PARAM("2");

    private final String value;

    RuleLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
