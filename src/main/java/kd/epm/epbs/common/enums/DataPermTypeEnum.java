/*
 * Two access levels, named by constant only and carrying no data.
 */
package kd.epm.epbs.common.enums;

/**
 * The data access a permission check is about.
 */
public enum DataPermTypeEnum {
    READ,
    READ_WRITE
}
