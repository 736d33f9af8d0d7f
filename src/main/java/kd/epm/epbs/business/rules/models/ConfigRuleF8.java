/*
 * A plain serializable holder for a picker selection; both the model id and the picked scope are
 * kept as text and filled through the setters.
 */
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

/**
 * A member-picker value of a config-rule filter: the model and the picked scope (RuleScopeDim
 * JSON) as text.
 */
public class ConfigRuleF8 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String value;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
