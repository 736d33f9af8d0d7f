/*
 * Maps each notice state to the code string stored in the notice table. getByCode scans all values
 * and returns null for an unknown or null code. For example, "2" gives SUCCESS and "9" gives null.
 */
package kd.epm.epbs.business.erp.enums;

/**
 * State of a distribution notice sent to a subsystem.
 */
public enum McSchemeNoticeStatusEnum {

    NEW("0"),
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The status with this code, or null. */
    public static McSchemeNoticeStatusEnum getByCode(String code) {
        for (McSchemeNoticeStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
