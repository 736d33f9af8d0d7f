// Stand-in for the host's data-entity string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String strip(String s, String chars) {
        return org.apache.commons.lang3.StringUtils.strip(s, chars);
    }
}
