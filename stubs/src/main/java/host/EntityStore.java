// Host stand-in: the in-memory entity store (rows by entity number and id) behind the query, load, save and
// delete service helpers, ORM and LogORM.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

public final class EntityStore {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final EntityStore INSTANCE = new EntityStore();

    private final Map<String, LinkedHashMap<String, DynamicObject>> rows = new LinkedHashMap<>();
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final Set<String> written = new LinkedHashSet<>();
    private long lastId = 100000000L;

    private EntityStore() {
    }

    public static EntityStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        rows.clear();
        types.clear();
        written.clear();
    }

    public synchronized long newId() {
        return ++lastId;
    }

    /** The entity's type; its app is the bizappid of the entity's form in bos_formmeta, once seeded or saved. */
    public synchronized MainEntityType type(String entity) {
        MainEntityType type = types.computeIfAbsent(entity, MainEntityType::new);
        if (type.getAppId() == null && rows.containsKey("bos_formmeta")) {
            for (DynamicObject form : rows.get("bos_formmeta").values()) {
                if (entity.equals(form.get("number"))) {
                    type.setAppId(form.getString("bizappid"));
                }
            }
        }
        return type;
    }

    private LinkedHashMap<String, DynamicObject> table(String entity) {
        return rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    static String pkKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number || Values.isNumeric(pk)) {
            return String.valueOf(Values.toLong(pk));
        }
        return pk.toString();
    }

    /** Seed rows of one entity: JSON objects; nested arrays of objects become entry rows. */
    public synchronized void load(String entity, List<?> seedRows) {
        for (Object r : seedRows) {
            DynamicObject obj = fromMap(type(entity), (Map<?, ?>) r);
            if (pkKey(obj.getPkValue()) == null || obj.getPkValue() instanceof Number && Values.toLong(obj.getPkValue()) == 0) {
                obj.set("id", newId());
            }
            Object id = obj.getPkValue();
            if (id instanceof Number) {
                lastId = Math.max(lastId, ((Number) id).longValue());
            }
            table(entity).put(pkKey(id), obj);
        }
    }

    private DynamicObject fromMap(DynamicObjectType type, Map<?, ?> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(name), obj);
                for (Object item : (List<?>) v) {
                    DynamicObject row = fromMap(col.getDynamicObjectType(), (Map<?, ?>) item);
                    if (row.getPkValue() == null) {
                        row.set("id", newId());
                    }
                    col.add(row);
                }
                v = col;
            } else if (v instanceof Map) {
                LocaleString ls = new LocaleString();
                for (Map.Entry<?, ?> le : ((Map<?, ?>) v).entrySet()) {
                    ls.put(String.valueOf(le.getKey()), le.getValue() == null ? null : le.getValue().toString());
                }
                v = ls;
            } else if (v instanceof Integer && "id".equalsIgnoreCase(name)) {
                v = ((Integer) v).longValue();
            }
            obj.set(name, v);
        }
        return obj;
    }

    /** A copy of a stored row, its entry rows and multilingual texts copied too; nothing marked as set. */
    static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            c.values().put(e.getKey(), copyValue(e.getValue(), c));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection from = (DynamicObjectCollection) v;
            DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), parent);
            for (DynamicObject row : from) {
                to.add(copy(row));
            }
            return to;
        }
        if (v instanceof LocaleString) {
            LocaleString ls = new LocaleString();
            ls.putAll((LocaleString) v);
            return ls;
        }
        return v;
    }

    /** Whether entry rows differ from the stored ones: other rows (by id) or rows with set properties, at any depth. */
    private static boolean entryChanged(DynamicObjectCollection now, Object before) {
        if (!(before instanceof DynamicObjectCollection) || ((DynamicObjectCollection) before).size() != now.size()) {
            return true;
        }
        for (int i = 0; i < now.size(); i++) {
            DynamicObject row = now.get(i);
            DynamicObject old = ((DynamicObjectCollection) before).get(i);
            if (!row.changed().isEmpty() || !String.valueOf(pkKey(row)).equals(String.valueOf(pkKey(old)))) {
                return true;
            }
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection && entryChanged((DynamicObjectCollection) e.getValue(), old.get(e.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Forgets what was set on the object and its entry rows (after a save). */
    private static void clean(DynamicObject o) {
        o.changed().clear();
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clean(row);
                }
            }
        }
    }

    /** The stored row with this id in any entity (ids are unique across the store), or null. */
    public synchronized DynamicObject findById(Object id) {
        String key = pkKey(id);
        if (key == null || "0".equals(key)) {
            return null;
        }
        for (LinkedHashMap<String, DynamicObject> t : rows.values()) {
            DynamicObject o = t.get(key);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject o = table(entity).get(pkKey(pk));
        return o == null ? null : copy(o);
    }

    public synchronized boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    /** Copies of the whole rows that pass the filters, sorted by orderBy ("a desc, b"). */
    public synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (Filters.test(filters, o::get)) {
                list.add(copy(o));
            }
        }
        sort(list, orderBy, DynamicObject::get);
        return list;
    }

    /** Rows of the selected fields ("a, b.c, x_id, f as g"), keyed by the selected text or alias. */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = new ArrayList<>();
        for (String part : fields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(f);
            selects.add(m.matches() ? new String[] {m.group(1).trim(), m.group(2).trim()} : new String[] {f, f});
        }
        List<Function<String, Object>> views = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            String entry = entryName(o, selects, filters);
            if (entry == null) {
                views.add(o::get);
                continue;
            }
            DynamicObjectCollection col = (DynamicObjectCollection) o.get(entry);
            if (col.isEmpty()) {
                views.add(p -> p.startsWith(entry + ".") ? null : o.get(p));
            }
            for (DynamicObject e : col) {
                views.add(p -> p.startsWith(entry + ".") ? e.get(p.substring(entry.length() + 1)) : o.get(p));
            }
        }
        List<Function<String, Object>> passed = new ArrayList<>();
        for (Function<String, Object> v : views) {
            if (Filters.test(filters, v)) {
                passed.add(v);
            }
        }
        sort(passed, orderBy, Function::apply);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] s : selects) {
            type.ensureProperty(s[1]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Function<String, Object> v : passed) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] s : selects) {
                row.values().put(s[1], plain(v.apply(s[0])));
            }
            result.add(row);
        }
        return result;
    }

    private static String entryName(DynamicObject o, List<String[]> selects, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String[] s : selects) {
            paths.add(s[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, paths);
            }
        }
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && o.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                return p.substring(0, dot);
            }
        }
        return null;
    }

    private static void collect(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collect(n.getFilter(), paths);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static <T> void sort(List<T> list, String orderBy, BiFunction<T, String, Object> get) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> c = (a, b) -> {
                Object x = plain(get.apply(a, w[0]));
                Object y = plain(get.apply(b, w[0]));
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Values.compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    /**
     * Inserts or updates: a row without id gets one; a new row gets createtime and is written whole; a stored row
     * gets only the properties set on the object since it was loaded or saved, and entry properties whose rows
     * changed, written as the object holds them. The callers' objects get their ids.
     */
    public synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            String entity = o.getDataEntityType().getName();
            if (pkKey(o.getPkValue()) == null || "0".equals(pkKey(o.getPkValue()))) {
                o.set("id", newId());
            }
            LinkedHashMap<String, DynamicObject> t = table(entity);
            if (!t.containsKey(pkKey(o.getPkValue())) && o.get("createtime") == null) {
                o.set("createtime", TimeServiceHelper.now());
            }
            for (Object v : o.values().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject e : (DynamicObjectCollection) v) {
                        if (pkKey(e.getPkValue()) == null || "0".equals(pkKey(e.getPkValue()))) {
                            e.set("id", newId());
                        }
                    }
                }
            }
            DynamicObject stored = t.get(pkKey(o.getPkValue()));
            if (stored == null) {
                t.put(pkKey(o.getPkValue()), copy(o));
            } else if (stored != o) {
                for (Map.Entry<String, Object> e : o.values().entrySet()) {
                    Object v = e.getValue();
                    if (o.changed().contains(e.getKey())
                            || v instanceof DynamicObjectCollection && entryChanged((DynamicObjectCollection) v, stored.get(e.getKey()))) {
                        stored.set(e.getKey(), copyValue(v, stored));
                    }
                }
            }
            clean(o);
            written.add(entity);
        }
        return objs;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> e : table(entity).entrySet()) {
            if (Filters.test(filters, e.getValue()::get)) {
                gone.add(e.getKey());
            }
        }
        table(entity).keySet().removeAll(gone);
        written.add(entity);
        return gone.size();
    }

    public synchronized int deleteByIds(String entity, Collection<?> pks) {
        int n = 0;
        for (Object pk : pks) {
            n += table(entity).remove(pkKey(pk)) == null ? 0 : 1;
        }
        written.add(entity);
        return n;
    }

    /** The rows of the entities this run wrote, as plain maps. */
    public synchronized Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String entity : written) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject o : table(entity).values()) {
                list.add(toMap(o));
            }
            out.put(entity, list);
        }
        return out;
    }

    public static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    list.add(toMap(row));
                }
                v = list;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = Values.formatDate((Date) v);
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
