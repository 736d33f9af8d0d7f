/*
 * Maps storage-scheme write modes to the codes stored for them, with a reverse lookup that falls
 * back to a full-table run.
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * How a storage scheme writes its result (epdm_undm_task.type): replace the whole table, replace the
 * rows the variable conditions select, or merge into the business model.
 */
public enum StorageTypeEnum {
    fullTable("1"), variable("2"), merge("3");

    private final String value;

    StorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type stored as this value; an unknown or empty value is a full-table run. */
    public static StorageTypeEnum getEnum(String value) {
        for (StorageTypeEnum e : values()) {
            // Compares with equals on the constant's value, so null never matches: "2" gives
            // variable, while "4" or null gives fullTable.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return fullTable;
    }
}
