package kd.epm.epbs.common.user;

import java.io.Serializable;

/**
 * A user's remembered selection: where it belongs and the model chosen there.
 */
public class UserMemoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UserMemoryProp prop;
    private Long modelId;

    public UserMemoryBean(UserMemoryProp prop) {
        this.prop = prop;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
