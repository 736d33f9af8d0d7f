// Stand-in for the host's show parameter of a form: form id, caption, custom parameters, open style, callback.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String pageId;
    private String parentPageId;
    private String appId;
    private String caption;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private kd.bos.bill.OperationStatus status;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();
    private boolean hasRight;
    private boolean showTitle = true;

    private FormConfig formConfig;

    /** A custom plugin runs besides the form's own, so it is listed in the form's configuration too. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
        getFormConfig().getPlugins().add(new FormConfig.Plugin(className));
    }

    /** The form's configuration: the one set, else the form's own from the metadata cache. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }
}
