/*
 * Carries a text's default wording, resource key, project and format arguments, and resolves them
 * to the current language each time the text is asked for.
 */
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A user text kept as its default (Chinese) wording, resource key and project, loaded in the
 * current language when asked; optional arguments fill the text's "%s" marks.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        // When no arguments are given, varargs make this an empty array rather than null.
        this.args = args;
    }

    public String getDescription() {
        // Returns the loaded, localized text, not the stored default wording.
        return loadKDString();
    }

    /** The text in the current language. */
    public String getLocaleString() {
        return loadKDString();
    }

    public String loadKDString() {
        // The text is looked up again on every call, so the language in force at that moment is
        // used.
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore show the localized text.
        return loadKDString();
    }
}
