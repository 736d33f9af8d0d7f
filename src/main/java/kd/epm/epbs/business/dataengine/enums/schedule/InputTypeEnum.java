/*
 * Parses an input source's type; unlike the computing enums it has no fallback, so callers get
 * null for an unknown name.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

/**
 * Input source types of a job.
 */
public enum InputTypeEnum {
    ORM, DB, JDBC, MODEL, OLAP, MDD_STREAM, DB_STREAM, RANDOM_STREAM, ROW;

    /** By name, ignoring case; null for an unknown name. */
    public static InputTypeEnum getBy(String name) {
        for (InputTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
