package kd.epm.epbs.common.util;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Field-by-field text of an object for logs and messages.
 */
public class ToStringHelper {

    public static String reflectionToString(Object o) {
        return o == null ? "null" : ReflectionToStringBuilder.toString(o, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Like reflectionToString, but fields holding the module's own objects are expanded too.
     */
    public static String deepToString(Object o) {
        return o == null ? "null" : ReflectionToStringBuilder.toString(o, new RecursiveToStringStyle());
    }
}
