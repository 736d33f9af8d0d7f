/*
 * Pairs the rule status constants with the "0" and "1" texts stored for them. The nested enum does
 * the same for the enable flag of a rule logic segment.
 */
package kd.epm.epbs.common.enums;

/**
 * 规则状态 (the rule's "status" field) and the enable flag of a rule logic segment.
 */
public enum RuleStatusEnum {
    DISABLE("0"),
    ENABLE("1");

    private final String status;

    RuleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** 规则逻辑启用状态 ("segment_isenable"). */
    public enum RuleLogicStatusEnum {
        /**
         * Uses the same codes as the outer enum, but for rule logic segments.
         */
        DisEnabled("0"),
        Enabled("1");

        private final String value;

        RuleLogicStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
