/*
 * Holds the code stored on a member row for each reference kind, read through getValue; there is
 * no lookup from code back to constant.
 */
package kd.epm.epbs.common.enums.model;

/** How a member row stands to its source: added itself, or a shared copy. */
public enum MemberRefTypeEnum {
    ADDNEW("1"), SHARE("2");

    private final String value;

    MemberRefTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
