package kd.epm.epbs.common.util;

public class LongUtil {

}
