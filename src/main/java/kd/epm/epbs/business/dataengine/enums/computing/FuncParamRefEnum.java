/*
 * Names where a parameter's value comes from; ScheduleUtils.getParamValue looks up a variable only
 * for ENV and otherwise converts the value by its type.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Where a function parameter takes its value: a column of the row, an environment variable or the value itself.
 */
public enum FuncParamRefEnum {
    ROWX, ENV, CONST;

    /** By name, ignoring case; an empty or unknown name is CONST. */
    public static FuncParamRefEnum getBy(String name) {
        for (FuncParamRefEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return CONST;
    }
}
