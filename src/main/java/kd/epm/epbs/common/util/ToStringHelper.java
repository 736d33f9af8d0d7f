/*
 * Renders an object's fields as text by reflection, with "null" for null.
 */
package kd.epm.epbs.common.util;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringHelper {

    private ToStringHelper() {
    }

    /** The object's fields, by reflection. */
    public static String reflectionToString(Object obj) {
        // Short-prefix style names the class without its package, e.g. "Pair[p1=a,p2=b]".
        return obj == null ? "null" : ReflectionToStringBuilder.toString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /** The object's fields, and the fields of the objects they hold, by reflection. */
    public static String deepToString(Object obj) {
        // Nested objects are expanded field by field rather than printed through their own
        // toString.
        return obj == null ? "null" : ReflectionToStringBuilder.toString(obj, new RecursiveToStringStyle());
    }
}
