/*
 * A fixed set of features; adding a constant changes what ApiTest can name.
 */
package kd.epm.epbs.common.apitest.enums;

/**
 * The feature an interface class belongs to.
 */
public enum ApiTestFeatureEnum {
    LOG,
    PERMISSION,
    RULE
}
