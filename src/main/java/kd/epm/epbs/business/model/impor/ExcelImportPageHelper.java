/*
 * Opens the import form as a modal dialog over the current form or list. The import form id is
 * adapted to the current application by swapping its "epbs" prefix for the prefix of the current
 * entity id. The caller's plugin class is attached to the dialog and a close callback is
 * registered. The caller's handler can add parameters before the dialog is shown.
 */
package kd.epm.epbs.business.model.impor;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 导入控制类
 *
 */
public class ExcelImportPageHelper {


    /**
     * 获取实体编码
     */
    protected static String getMetaDataFormId(IFormView formView) {
        // List views report the list's own id, so their bill form id is used to reach the
        // underlying entity.
        String metaDataFormId = formView.getEntityId();
        if (formView instanceof ListView) {
            metaDataFormId = ((ListView) formView).getBillFormId();
        }
        return metaDataFormId;
    }

    protected static String replaceMetaDataFormId(IFormView formView, String formId) {
        // The text before the first underscore of the current entity id replaces the first "epbs"
        // in formId; for example, entity "abc_model" turns "epbs_import" into "abc_import".
        String exampleMetaDataFormId = "epbs";
        String[] ids = getMetaDataFormId(formView).split("_");
        if (ids.length != 0) {
            formId = formId.replaceFirst(exampleMetaDataFormId, ids[0]);
        }
        return formId;
    }

    public static void openImportForm(AbstractFormPlugin formPlugin, String clazzName, String title, Consumer<FormShowParameter> showParameterPreHandler) {
        // Resolves the application-specific import form, then delegates to the full overload.
        String formId = replaceMetaDataFormId(formPlugin.getView(), "epbs_import");
        openImportForm(formPlugin, formId, clazzName, title, showParameterPreHandler);
    }

    public static void openImportForm(AbstractFormPlugin formPlugin, String clazzName, Consumer<FormShowParameter> showParameterPreHandler) {
        // The caption defaults to the current entity's display name.
        String title = MetadataServiceHelper.getDataEntityType(getMetaDataFormId(formPlugin.getView())).getDisplayName().toString();
        openImportForm(formPlugin, clazzName, title, showParameterPreHandler);
    }

    public static void openImportForm(AbstractFormPlugin formPlugin, String formId, String clazzName, String title, Consumer<FormShowParameter> showParameterPreHandler) {
        IFormView view = formPlugin.getView();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCaption(String.format(ResManager.loadKDString("%s-导入","ExcelImportPageHelper_1","epm-epbs-business", new Object[0]),title));
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        showParameter.setFormConfig(config);

        // The named plugin class runs inside the import form.
        showParameter.addCustPlugin(clazzName);

        // When the dialog closes, formPlugin receives the close event with action id "cb_import".
        CloseCallBack callBack = new CloseCallBack(formPlugin, "cb_import");
        showParameter.setCloseCallBack(callBack);
        // 传递参数
        showParameterPreHandler.accept(showParameter);

        // Shown only after the handler has run, so any parameters it sets reach the dialog.
        view.showForm(showParameter);
    }
}
