package kd.epm.epbs.common.configuration.enums;

/**
 * A configuration property an app registers.
 */
public interface IAppConfigProp {
}
