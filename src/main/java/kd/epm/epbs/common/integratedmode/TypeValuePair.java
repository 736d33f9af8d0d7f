/*
 * Immutable pair of a SQL parameter's data type name and its value. Both fields are final and set
 * once in the constructor, and the value may be any object.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A SQL parameter of a converted filter: its data type name (e.g. "StringType") and value.
 */
public class TypeValuePair {
    private final String type;
    private final Object value;

    public TypeValuePair(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
