package kd.epm.epbs.common.configuration.enums;

/**
 * Configuration properties an app registers.
 */
public enum AppConfigPropEnum {
    /** Id of the role a model administrator gets in the app. */
    MODEL_DEFAULT_ROLE_ID,
    /** Class of the app's dimension delete reference check. */
    DIMREF_CACHE_CLASS,
    /** Class of the app's business-domain dimension delete reference check. */
    BIZDOMAINDIMREF_CACHE_CLASS
}
