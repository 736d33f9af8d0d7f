package kd.epm.epbs.common.util;

/**
 * String helpers of the module; the checks themselves are those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
