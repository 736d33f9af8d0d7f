/*
 * Maps rule kinds to their stored numbers and finds a kind from that number given as text.
 */
package kd.epm.epbs.common.enums;

/**
 * 业务规则类型: the value stored in the rule's "ruletype" field.
 */
public enum RuleTypeEnum {
    CONFIG_CAL(0),
    SCRIPT(1),
    CONFIG_DERIVATION(2),
    CONFIG_SHARE(3),
    CONFIG_PCCALC(4),
    CONFIG_CONFIGRULE(5);

    private final int type;

    RuleTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The type whose value is the given text, or null. */
    public static RuleTypeEnum getEnumFromValue(String value) {
        for (RuleTypeEnum e : values()) {
            // Compares the decimal text, so "3" gives CONFIG_SHARE, while "03", " 3" and null give
            // null.
            if (String.valueOf(e.type).equals(value)) {
                return e;
            }
        }
        return null;
    }
}
