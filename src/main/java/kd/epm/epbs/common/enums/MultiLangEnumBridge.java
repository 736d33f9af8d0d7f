package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A multilingual text of an enum: the Chinese text, its resource key and project, and the
 * arguments its %s placeholders take.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceId, String systemType, Object... args) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType, args);
    }

    public String getDescription() {
        return loadKDString();
    }
}
