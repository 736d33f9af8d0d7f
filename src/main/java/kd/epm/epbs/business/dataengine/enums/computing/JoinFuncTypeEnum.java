/*
 * Parses a join node's func string; a null or misspelt name falls to INNER, so a wrong LEFT runs
 * as an inner join without error.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Join kinds of a JOIN transfer node.
 */
public enum JoinFuncTypeEnum {
    INNER, LEFT, RIGHT, FULL;

    /** By name, ignoring case; an empty or unknown name is INNER. */
    public static JoinFuncTypeEnum getBy(String name) {
        for (JoinFuncTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return INNER;
    }
}
