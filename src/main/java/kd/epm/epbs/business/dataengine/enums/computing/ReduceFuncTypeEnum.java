/*
 * Parses a reduce node's func string; JobWrapper switches on the result, so a null or unknown func
 * runs as SUM instead of failing.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Reduce function types: SUM adds the parameters per group, DYAGGR applies each parameter's operation, R2C turns
 * measure rows into measure columns.
 */
public enum ReduceFuncTypeEnum {
    SUM, DYAGGR, R2C;

    /** By name, ignoring case; an empty or unknown name is SUM. */
    public static ReduceFuncTypeEnum getBy(String name) {
        for (ReduceFuncTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return SUM;
    }
}
