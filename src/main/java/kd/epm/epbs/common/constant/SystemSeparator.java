package kd.epm.epbs.common.constant;

/**
 * Separators used in formula parameters.
 */
public class SystemSeparator {

    /**
     * Between a dimension and its member, as in "Entity.E1".
     */
    public static final String DIM_MEMB_SEPARATOR = ".";
}
