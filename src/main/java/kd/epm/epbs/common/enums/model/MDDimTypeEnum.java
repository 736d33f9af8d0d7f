/*
 * Maps the cube role of a business-model field to its stored code and back.
 */
package kd.epm.epbs.common.enums.model;

/**
 * The part a business-model field plays in a cube: NORMAL a cube dimension, MEASURE a measure,
 * EXDEND an extension field kept beside the cube dimensions.
 */
public enum MDDimTypeEnum {
    NORMAL("1"), MEASURE("2"), EXDEND("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Fields stored without a type are cube dimensions. */
    public static MDDimTypeEnum getByType(String type) {
        for (MDDimTypeEnum e : values()) {
            // Calling equals on the constant's code lets null fall through the loop to NORMAL, as
            // does any unknown code such as "9".
            if (e.type.equals(type)) {
                return e;
            }
        }
        return NORMAL;
    }
}
