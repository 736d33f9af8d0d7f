/*
 * Maps a filter node's func string to a filter kind; equalsIgnoreCase is false for null, so a null
 * func also gives NORMAL.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Filter function types of a transfer node.
 */
public enum FilterFuncTypeEnum {
    NORMAL, SAMPLE, BIZ, EMPTY, PARTITION;

    /** By name, ignoring case; an empty or unknown name is NORMAL (a condition filter). */
    public static FilterFuncTypeEnum getBy(String name) {
        for (FilterFuncTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return NORMAL;
    }
}
