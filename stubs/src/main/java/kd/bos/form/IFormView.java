// Stand-in for the host's form view interface (host.View keeps values and records what it is told to show).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    String getFormId();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    IFormView getView(String pageId);

    void activate();

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void close();
}
