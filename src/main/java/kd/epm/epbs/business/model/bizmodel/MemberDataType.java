/*
 * Pairs a data type with an optional enum id. The type is fixed at construction, and the enum id
 * is set later.
 */
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;

/** The data type of a cell, with the enum its values come from when the type is ENUM. */
public class MemberDataType {

    private final MemberDataTypeEnum memberDataTypeEnum;
    /**
     * 0 until setEnumId is called.
     */
    private long enumId;

    public MemberDataType(MemberDataTypeEnum memberDataTypeEnum) {
        this.memberDataTypeEnum = memberDataTypeEnum;
    }

    public MemberDataTypeEnum getMemberDataTypeEnum() {
        return memberDataTypeEnum;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }
}
