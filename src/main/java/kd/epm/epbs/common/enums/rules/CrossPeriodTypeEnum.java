/*
 * Maps the stored cross-period code of a field filter to its type. Anything it does not recognise
 * becomes UNKNOWN.
 */
package kd.epm.epbs.common.enums.rules;

/**
 * 跨期类型: the value a cross-period field filter holds.
 */
public enum CrossPeriodTypeEnum {
    PRIOR_PERIOD("1"),
    SAME_PERIOD_LAST_YEAR("2"),
    YTD("3"),
    /** Any other value: no cross-period filter; the switches over the type take their default. */
    UNKNOWN("");

    private final String value;

    CrossPeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type with this value, or UNKNOWN. */
    public static CrossPeriodTypeEnum getByValue(String value) {
        for (CrossPeriodTypeEnum e : values()) {
            // Calling equals on the constant's code keeps null from throwing: null, or a code such
            // as "9", matches nothing and the loop ends with UNKNOWN.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
