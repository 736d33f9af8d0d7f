package kd.epm.epbs.common.integratedmode;

/**
 * A SQL parameter of a converted filter: its data type name (e.g. "StringType") and value.
 */
public class TypeValuePair {
    private String type;
    private Object value;

    public TypeValuePair() {
    }

    public TypeValuePair(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
