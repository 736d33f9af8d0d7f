/*
 * Parses the func string of a map or flat-map node. JobWrapper's flat-map step checks only for
 * MDD_STREAM and builds the DB stream flat map for every other value, including EMPTY.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * Map and flat-map function types of a transfer node.
 */
public enum MapFuncTypeEnum {
    EMPTY, MAPPING, CONCAT, LEN, BIZ, MAPCACHE, RULEMAPCACHE, COLASMD, RULECOLASMD, BALANCE, CHECK_BALANCE,
    CHECK_CONVERT, DIV, SCRIPT, CONFIG_RULE_TARGET, DYNAMIC_SUM, DYAGGR, ERSUM, STRUCT_EXPAND, DB_STREAM, MDD_STREAM;

    /** By name, ignoring case; an empty or unknown name is EMPTY (a plain field copy). */
    public static MapFuncTypeEnum getBy(String name) {
        for (MapFuncTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return EMPTY;
    }
}
