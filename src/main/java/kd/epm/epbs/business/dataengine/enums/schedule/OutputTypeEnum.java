/*
 * Parses an output's type; a null or unknown name falls back to DATASET instead of failing. The
 * upsert job built by MDDQueryJobConfig writes through DATA_MODEL.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

/**
 * Output types of a job: a dataset read back by the callback, a table of a data model, or a business model.
 */
public enum OutputTypeEnum {
    DATASET, MEM, DB, DATA_MODEL, RULE_DATASET, CONFIG_RULE_TARGET_DATASET;

    /** By name, ignoring case; an empty or unknown name is DATASET. */
    public static OutputTypeEnum getBy(String name) {
        for (OutputTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return DATASET;
    }
}
