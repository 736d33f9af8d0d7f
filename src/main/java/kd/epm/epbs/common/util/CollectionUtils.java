package kd.epm.epbs.common.util;

/**
 * Collection helpers of the module; the checks themselves are those of commons-collections.
 */
public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
