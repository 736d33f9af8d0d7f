// Stand-in for the host's runtime configuration of a form: its id and the plugins it runs.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formId;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** A plugin of the form, by class name. */
    public static class Plugin implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String className;

        public Plugin(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }
}
