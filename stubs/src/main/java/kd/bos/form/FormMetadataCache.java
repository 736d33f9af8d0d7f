// Stand-in for the host's form metadata cache: a form's configuration from the seeded entity bos_formmeta
// (number, plugins as comma-separated class names); a form not seeded has no plugins.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {

    /** A new configuration each call, so a caller may add plugins to it. */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig(formId);
        DynamicObject row = formId == null ? null
                : QueryServiceHelper.queryOne("bos_formmeta", "plugins", new QFilter("number", "=", formId).toArray());
        String plugins = row == null ? null : row.getString("plugins");
        if (plugins != null && !plugins.isEmpty()) {
            for (String p : plugins.split(",")) {
                config.getPlugins().add(new FormConfig.Plugin(p.trim()));
            }
        }
        return config;
    }
}
