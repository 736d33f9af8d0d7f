/*
 * Uses the same codes "1" and "2" as BizModelStorageTypeEnum for a member's storagetype, but
 * offers no reverse lookup.
 */
package kd.epm.epbs.common.enums.model;

/** A member's storage type as kept on the member row ("storagetype"). */
public enum MemberStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2");

    private final String value;

    MemberStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
