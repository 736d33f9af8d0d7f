/*
 * Parses the selectType of a join's express; MDDQueryJobConfig's upsert job sets UPSERT, and a
 * null or unknown value falls back to SELECT.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * How a join builds its rows: SELECT projects the node's fields; the others combine both sides in a join function.
 */
public enum JoinSelectTypeEnum {
    SELECT, BIZ, PLUS, MERGE, UPSERT;

    /** By name, ignoring case; an empty or unknown name is SELECT. */
    public static JoinSelectTypeEnum getBy(String name) {
        for (JoinSelectTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return SELECT;
    }
}
