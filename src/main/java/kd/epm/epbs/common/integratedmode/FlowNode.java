/*
 * Mutable bean for a node handed to the designer. Unlike FlowNodeSerialize, it has no type field
 * and a single untyped config, so the reader must know which config class it holds. memo is an
 * open map of extra values, and the setters keep references as given.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.Map;

/**
 * A node as the designer receives it when a table is picked: identity, source model and its config.
 */
public class FlowNode {
    private String id;
    private String name;
    private String number;
    private String alias;
    private String modelType;
    private String fromModelId;
    /**
     * Kept by reference; entries are untyped, so readers must cast each value.
     */
    private Map<String, Object> memo;
    /**
     * Typed as Object; nothing here limits what is stored.
     */
    private Object config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }
}
