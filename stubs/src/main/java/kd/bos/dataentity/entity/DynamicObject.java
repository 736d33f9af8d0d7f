// Stand-in for the host's dynamic entity object: values kept by property name; dotted paths go through
// referenced objects (held as objects or as ids), "x_id" gives the id of reference x; the names set since the
// object was loaded or saved are kept, so a save of a stored row writes only those.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values by name (the stand-in's own access for store and dump). */
    public Map<String, Object> values() {
        return values;
    }

    /** The names set since the object was loaded or last saved (the stand-in's own access for the store). */
    public Set<String> changed() {
        return changed;
    }

    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public boolean containsProperty(String name) {
        return key(name) != null || type.getProperties().containsKey(name);
    }

    public void set(String name, Object value) {
        String k = key(name);
        k = k == null ? name : k;
        values.put(k, value);
        type.ensureProperty(k);
        changed.add(k);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String path) {
        String k = key(path);
        if (k != null) {
            return values.get(k);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            Object ref = getRef(head);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if (ref instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) ref;
                return col.isEmpty() ? null : col.get(0).get(rest);
            }
            Object raw = get(head);
            return "id".equalsIgnoreCase(rest) ? raw : null;
        }
        if ("id".equalsIgnoreCase(path)) {
            return null;
        }
        if (path.endsWith("_id") && path.length() > 3) {
            Object raw = get(path.substring(0, path.length() - 3));
            return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        }
        // An unknown name gives null here, whereas the platform throws for a property the type
        // lacks.
        return null;
    }

    /** The referenced object under a name: the object kept there, or the stored row its id names. */
    private Object getRef(String name) {
        Object raw = get(name);
        if (raw instanceof DynamicObject || raw instanceof DynamicObjectCollection || raw == null) {
            return raw;
        }
        return EntityStore.get().findById(raw);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : (v instanceof Date ? Values.formatDate((Date) v) : v.toString());
    }

    public long getLong(String name) {
        return Values.toLong(refId(get(name)));
    }

    public int getInt(String name) {
        return (int) Values.toLong(refId(get(name)));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : Values.toDecimal(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = getRef(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        if (v instanceof Map) {
            LocaleString ls = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                ls.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
            return ls;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return String.valueOf(type.getName()) + values;
    }
}
