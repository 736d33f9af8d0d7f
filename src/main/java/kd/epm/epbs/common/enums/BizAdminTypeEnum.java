/*
 * Two administrator kinds, named by constant only and carrying no data.
 */
package kd.epm.epbs.common.enums;

/**
 * Kinds of business administrators: of a whole model, or of business models inside it.
 */
public enum BizAdminTypeEnum {
    EPBS_MODEL,
    BIZ_MODEL
}
