package kd.epm.epbs.common.user;

import java.io.Serializable;

/**
 * Where a user's selection is remembered: app, form and, for a selection made in an entry field,
 * that field.
 */
public class UserMemoryProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appNum;
    private final String formId;
    private final Tree tree;

    public UserMemoryProp(String appNum, String formId) {
        this(appNum, formId, null);
    }

    public UserMemoryProp(String appNum, String formId, Tree tree) {
        this.appNum = appNum;
        this.formId = formId;
        this.tree = tree;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getFormId() {
        return formId;
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * The entry field a selection belongs to, with the placeholder that stands for it.
     */
    public static class Tree implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String keyField;
        private final String placeholder;

        public Tree(String keyField, String placeholder) {
            this.keyField = keyField;
            this.placeholder = placeholder;
        }

        public String getKeyField() {
            return keyField;
        }

        public String getPlaceholder() {
            return placeholder;
        }
    }
}
