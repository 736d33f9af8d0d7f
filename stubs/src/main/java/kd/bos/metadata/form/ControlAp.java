// Stand-in for the host's control layout of form metadata: key, name and display settings; it
// builds the runtime control of type T and the control description sent to the client.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    /** Settings made through the setters, by name, as the client receives them. */
    protected final Map<String, Object> settings = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setTextAlign(String textAlign) {
        settings.put("textAlign", textAlign);
    }

    public void setHeight(LocaleString height) {
        settings.put("height", height == null ? null : height.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setFontSize(int fontSize) {
        settings.put("fontSize", fontSize);
    }

    /** The runtime control of this layout. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        return (T) new Control(key);
    }

    /** The control description the client gets: id, key, name and the settings made. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id == null ? key : id);
        m.put("key", key);
        if (name != null) {
            m.put("name", name.getLocaleValue());
        }
        m.putAll(settings);
        return m;
    }
}
