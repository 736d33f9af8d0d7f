package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Show parameters for forms opened from a view.
 */
public class FormShowParameterUtil {

    /** A form of this id, opened in this way from the view's page. */
    public static FormShowParameter getFormShowParameter(IFormView view, String formId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentPageId(view.getPageId());
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
