/*
 * Builds a FormShowParameter from a form id, a caption and optional parameters, then shows it in
 * the plugin's view. The shorter overloads pass modal display and no page id on to the full one.
 */
package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Opens a form from a plugin's view with custom parameters; a non-empty close key returns to the plugin
 * under that action id.
 */
public class FormOpener {

    private FormOpener() {
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String closeKey) {
        showForm(plugin, formId, caption, params, closeKey, ShowType.Modal, null);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String closeKey, ShowType showType) {
        showForm(plugin, formId, caption, params, closeKey, showType, null);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String closeKey, ShowType showType, String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        // A null or empty page id leaves the parameter's own page id in place.
        if (StringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(showType);
        // Null parameters leave the custom parameters untouched rather than replacing them.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        // Without a close key no callback is set, so closing the form reports nothing back to the
        // plugin.
        if (StringUtils.isNotEmpty(closeKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        }
        plugin.getView().showForm(parameter);
    }
}
