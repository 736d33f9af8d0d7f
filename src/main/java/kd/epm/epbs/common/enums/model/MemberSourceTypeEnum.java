/*
 * Holds the code stored for each member origin: getValue gives "1" for preset members and "2" for
 * user-added ones.
 */
package kd.epm.epbs.common.enums.model;

/** Who made a member: preset by the platform or added by a user. */
public enum MemberSourceTypeEnum {
    PRESET("1"), CUSTOM("2");

    private final String value;

    MemberSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
