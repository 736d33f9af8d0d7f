/*
 * Parses a transfer node's type, null when unknown. JobWrapper builds JOIN on its own path and
 * MAP, FLATMAP, FILTER, REDUCE and COGROUP in step; the group-combine kinds raise an error there.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

/**
 * Transfer (operator) types of a job.
 */
public enum TransferTypeEnum {
    MAP, FLATMAP, FILTER, JOIN, REDUCE, COGROUP, GROUPCOMBINE, GROUPCOMBINEREDUCE;

    /** By name, ignoring case; null for an unknown name. */
    public static TransferTypeEnum getBy(String name) {
        for (TransferTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
