/*
 * Names the aggregate a reduce parameter applies; parsing never fails, since a null or unknown
 * name falls through to NONE.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Aggregate operation of a reduce parameter.
 */
public enum FuncParamOptEnum {
    SUM, COUNT, MAX, MIN, NONE;

    /** By name, ignoring case; an empty or unknown name is NONE. */
    public static FuncParamOptEnum getBy(String name) {
        for (FuncParamOptEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return NONE;
    }
}
