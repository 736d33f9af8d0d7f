/*
 * Maps app numbers to the isolation dimension their function permissions are checked on.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The isolation dimension an app's function permissions are checked on.
 */
public enum PermCtrlTypeEnum {

    DIM_EPBS_MODEL("epbs", "emr", "epic", "rpt"),
    /**
     * Lists no apps, so getByAppNum never returns it.
     */
    DIM_NULL();

    private final List<String> appNums;

    PermCtrlTypeEnum(String... appNums) {
        this.appNums = Arrays.asList(appNums);
    }

    /** The control type of the app, or null for an app none lists. */
    public static PermCtrlTypeEnum getByAppNum(String appNum) {
        for (PermCtrlTypeEnum e : values()) {
            // The match is exact and case-sensitive: "epic" gives DIM_EPBS_MODEL, while "EPIC" and
            // "eb" give null.
            if (e.appNums.contains(appNum)) {
                return e;
            }
        }
        return null;
    }
}
