/*
 * Maps the scope codes that member pickers pass to range constants, found by a linear scan.
 */
package kd.epm.epbs.common.enums;

import kd.sdk.epm.epbs.f7.member.IRangeEnum;

/**
 * Member range scopes by their code, as the member pickers hand them over (10: the member alone).
 */
public enum AppRangeConvertEnum implements IRangeEnum {
    /**
     * Codes rise in steps of ten, from 10 for ONLY to 50 for ONLY_AND_DESCENDANTS.
     */
    ONLY(10), CHILDREN(20), ONLY_AND_CHILDREN(30), DESCENDANTS(40), ONLY_AND_DESCENDANTS(50);

    private final int index;

    AppRangeConvertEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The scope of this code, or null. */
    public static AppRangeConvertEnum getByIndex(int index) {
        for (AppRangeConvertEnum e : values()) {
            // For example, 30 gives ONLY_AND_CHILDREN, while a code between steps, such as 25,
            // matches nothing and gives null.
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
