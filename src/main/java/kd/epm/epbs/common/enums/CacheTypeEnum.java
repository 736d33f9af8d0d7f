/*
 * Two cache kinds, named by constant only and carrying no data.
 */
package kd.epm.epbs.common.enums;

/** The shared caches an administrator may query or clear. */
public enum CacheTypeEnum {
    CommonCache,
    TemporaryCache
}
