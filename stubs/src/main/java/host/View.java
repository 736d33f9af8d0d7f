// Host stand-in: the view a form plugin or helper works on. It keeps field values, page cache, controls and
// what the client posted, and records what it is told to show, notify, update or send to the client.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class View implements IFormView {

    private final FormShowParameter parameter;
    private final DynamicObject data;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Object> viewState = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Map<String, Object>> record = new ArrayList<>();
    private final Map<String, View> views = new LinkedHashMap<>();
    private View parent;

    public View(FormShowParameter parameter) {
        this.parameter = parameter;
        this.data = new DynamicObject(EntityStore.get().type(parameter.getFormId() == null ? "form" : parameter.getFormId()));
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + EntityStore.get().newId());
        }
    }

    /** Adds a control of this key (a plain Control unless one is given). */
    public void addControl(String key, Control control) {
        Control c = control == null ? new Control(key) : control;
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    public Map<String, Object> getViewStates() {
        return viewState;
    }

    public void addView(View view) {
        view.parent = this;
        views.put(view.getPageId(), view);
    }

    /** What the view was told, in order: each entry names the call and its content. */
    public List<Map<String, Object>> getRecord() {
        return record;
    }

    /** Records what the view (or one of its controls) was told. */
    public void record(String what, Object content) {
        note(what, content);
    }

    private void note(String what, Object content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(what, content);
        record.add(m);
    }

    /** Values, page cache and the record, for printing. */
    public Map<String, Object> dump() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("values", EntityStore.toMap(data));
        m.put("pageCache", pageCache);
        m.put("record", record);
        return m;
    }

    private final IDataModel model = new IDataModel() {
        public Object getValue(String key) {
            return data.get(key);
        }

        public void setValue(String key, Object value) {
            data.set(key, value);
        }

        public MainEntityType getDataEntityType() {
            return (MainEntityType) data.getDataEntityType();
        }

        public DynamicObject getDataEntity() {
            return data;
        }
    };

    private final IPageCache cache = new IPageCache() {
        public String get(String key) {
            return pageCache.get(key);
        }

        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        public void remove(String key) {
            pageCache.remove(key);
        }
    };

    private final IClientViewProxy proxy = new IClientViewProxy() {
        public Object getViewState(String key) {
            return viewState.get(key);
        }

        public void addAction(String action, Object param) {
            note("action:" + action, param);
        }

        public void preInvokeControlMethod(String key, String method, Object... args) {
            note("invoke:" + key + "." + method, Arrays.asList(args));
        }
    };

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return cache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) proxy : null;
    }

    /**
     * In this stub showForm only records the form's settings and opens nothing, unlike the host
     * view, which opens the form on the client.
     */
    public void showForm(FormShowParameter p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", p.getFormId());
        m.put("caption", p.getCaption());
        m.put("showType", p.getOpenStyle().getShowType());
        m.put("customParams", p.getCustomParams());
        if (p.getStatus() != null) {
            m.put("status", p.getStatus().name());
        }
        if (!p.getCustPlugins().isEmpty()) {
            m.put("custPlugins", p.getCustPlugins());
        }
        if (p.getCloseCallBack() != null) {
            m.put("closeCallBack", p.getCloseCallBack().getClassName() + "#" + p.getCloseCallBack().getActionId());
        }
        note("showForm", m);
    }

    public void showTipNotification(String message) {
        note("tip", message);
    }

    /**
     * The display time is ignored in this stub, which records the tip just as the one-argument
     * form does; the host view shows the tip for that many milliseconds.
     */
    public void showTipNotification(String message, int millis) {
        note("tip", message);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void activate() {
        note("activate", getPageId());
    }

    public void showErrorNotification(String message) {
        note("error", message);
    }

    public void showSuccessNotification(String message) {
        note("success", message);
    }

    public void updateView(String key) {
        note("updateView", key);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        note("updateControlMetadata:" + key, metadata);
    }

    /**
     * Only the keys are recorded here, and no control's visibility changes, unlike the host view,
     * which shows or hides those controls on the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        note(visible ? "visible" : "hidden", Arrays.asList(keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        note(enable ? "enable" : "disable", Arrays.asList(keys));
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    public void sendFormAction(IFormView view) {
        note("sendFormAction", view.getPageId());
    }

    public void cacheFormShowParameter() {
        note("cacheFormShowParameter", parameter.getCustomParams());
    }

    /**
     * In this stub close only records the call and the view stays usable, unlike the host view,
     * which closes its page.
     */
    public void close() {
        note("close", null);
    }
}
