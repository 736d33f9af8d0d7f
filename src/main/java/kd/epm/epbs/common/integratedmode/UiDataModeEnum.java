/*
 * Tells whether a converted flow yields a query data set or is saved through a write-target rule.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * What a converted flow is for: a query returning a data set, or a save through a write-target rule.
 */
public enum UiDataModeEnum {
    QUERY, SAVE
}
