/*
 * Adds the request's primaryKey to the type and data that PluginCallbackEvent carries. The key is
 * fixed at construction and has no setter.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A reply to a designer request: carries the request's primaryKey so the page can settle it.
 */
public class EpdmPluginCallbackEvent<T> extends PluginCallbackEvent<T> {
    private String primaryKey;

    public EpdmPluginCallbackEvent(String type, T data, String primaryKey) {
        super(type, data);
        this.primaryKey = primaryKey;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
