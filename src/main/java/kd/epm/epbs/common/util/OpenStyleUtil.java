/*
 * Sets how a form is shown: as a new tab of the main page, with the app set only when an id is
 * given.
 */
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * How the module opens forms.
 */
public class OpenStyleUtil {

    private OpenStyleUtil() {
    }

    /** Opens the form in a new tab of the main page, under the given app. */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null or empty appId leaves the parameter's app as it was.
        if (StringUtils.isNotEmpty(appId)) {
            parameter.setAppId(appId);
        }
    }
}
