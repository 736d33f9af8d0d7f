/*
 * Five data-model field types, named by constant only.
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * Data type of a data-model field.
 */
public enum DataModelFieldDataTypeEnum {
    VARCHAR,
    INTEGER,
    DECIMAL,
    BOOLEAN,
    DATETIME
}
