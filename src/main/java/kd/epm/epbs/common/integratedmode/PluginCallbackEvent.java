/*
 * Immutable message from the back end to the designer page: type says what kind of message it is,
 * data carries a payload of any type.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A message from the back end to the designer page: its type and payload.
 */
public class PluginCallbackEvent<T> {
    private String type;
    private T data;

    public PluginCallbackEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
