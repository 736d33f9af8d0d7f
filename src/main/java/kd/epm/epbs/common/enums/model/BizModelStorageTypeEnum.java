/*
 * Maps a business-model field's storage kind to its stored code, and back through a lookup that
 * accepts unknown codes.
 */
package kd.epm.epbs.common.enums.model;

/** How a business-model field keeps its values: stored, or calculated when read. */
public enum BizModelStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Anything but the dynamic value is stored. */
    public static BizModelStorageTypeEnum getByValue(String value) {
        // Calling equals on the constant's code keeps a null argument from throwing: null, "1" or
        // "x" all give STORED.
        return DYNAMIC_CALC.value.equals(value) ? DYNAMIC_CALC : STORED;
    }
}
