/*
 * The single import kind an import can be given.
 */
package kd.epm.epbs.business.model.transfer.enums;

/**
 * How an import writes into its model: NEW adds the records under new ids.
 */
public enum ModelImportTypeEnum {
    NEW
}
