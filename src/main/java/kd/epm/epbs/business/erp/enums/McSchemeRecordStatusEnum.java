/*
 * Maps each record state to the code stored in the record table. getStatus scans all states and
 * returns null for an unknown or null value. For example, "1" gives ASSIGNED and "5" gives null.
 */
package kd.epm.epbs.business.erp.enums;

/**
 * Assignment state of a distribution record of master data.
 */
public enum McSchemeRecordStatusEnum {

    UNASSIGNED("0"),
    ASSIGNED("1"),
    FAILED("2");

    private final String status;

    McSchemeRecordStatusEnum(String status) {
        this.status = status;
    }

    public String getValue() {
        return status;
    }

    /** The state with this value, or null. */
    public static McSchemeRecordStatusEnum getStatus(String status) {
        for (McSchemeRecordStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
