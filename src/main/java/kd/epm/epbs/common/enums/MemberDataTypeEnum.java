/*
 * Maps stored data-type codes to member types and answers whether a type can be calculated
 * dynamically.
 */
package kd.epm.epbs.common.enums;

/**
 * The data type a member gives the cells it addresses, stored on the member by code. Only the
 * numeric types can be calculated dynamically.
 */
public enum MemberDataTypeEnum {
    /**
     * The four numeric types, DEFAULT included, allow dynamic calculation; text, date and enum do
     * not.
     */
    DEFAULT("0", true), CURRENCY("1", true), NUMBER("2", true), RATIO("3", true),
    TEXT("4", false), DATE("5", false), ENUM("6", false);

    private final String code;
    private final boolean dyCalc;

    MemberDataTypeEnum(String code, boolean dyCalc) {
        this.code = code;
        this.dyCalc = dyCalc;
    }

    public String getCode() {
        return code;
    }

    public boolean isDyCalc() {
        return dyCalc;
    }

    public static boolean isDyCalc(String code) {
        // Goes through getByCode, so a null or unknown code counts as DEFAULT and gives true.
        return getByCode(code).isDyCalc();
    }

    /** An empty or unknown code is DEFAULT. */
    public static MemberDataTypeEnum getByCode(String code) {
        for (MemberDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
