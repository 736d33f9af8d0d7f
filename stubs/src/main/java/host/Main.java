// The host's part: starts hosted code the way the host calls it, on the stand-in host filled from a seed.
// host.Main [--data seed.json] [--dump] <kind> <class> [<method>] [<input.json>]
//   kinds: task (AbstractTask.execute(ctx, params)), api (execute(request)), mq (onMessage(message, id, resend, acker)),
//          form (a form plugin's event on a stand-in view), call (a public method, static or on a new instance,
//          arguments from a JSON array converted to the parameter types; or {"new": [constructor arguments],
//          "args": [...]} for a method of an instance built with a constructor that takes arguments, or
//          {"self": {...}, "args": [...]} for a method of an instance read from the JSON object).
// Seed: {"now": "yyyy-MM-dd HH:mm:ss", "context": {...}, "params": {...}, "servers": {...}, "sql": [...],
//        "entities": {number: [rows]}, "tables": {table: {"entity", "columns": {property: column}}}, "cubes": [cube as OlapServer.load reads it]}; "servers" starts the HTTP
//        stand-ins (see HttpStandIn); "olapServers": ["host:port", ...] are the addresses the cube server answers at.
// Prints {"result": ...}; --dump adds what the run wrote: entity rows, SQL tables, cube cells, views, task progress,
// and for a call the arguments as the method left them.
package host;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageAcker;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

public final class Main {

    /** How results print: a filter whole, its and/or parts too, as the where-text it gives. */
    private static final SerializeConfig PRINT = new SerializeConfig();

    static {
        PRINT.put(QFilter.class, ToStringSerializer.instance);
    }

    private final List<View> views = new ArrayList<>();
    private final Map<String, Object> extra = new LinkedHashMap<>();
    private Object[] lastArgs = new Object[0];

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        String out;
        int code = 0;
        try {
            out = run(args);
        } catch (RunFailed e) {
            out = e.getMessage();
            code = 1;
        }
        System.out.println(out);
        System.out.flush();
        // printed, the run is over: the pools' idle workers and the HTTP stand-ins' threads, daemons that exec:java
        // waits on for a while, end with the JVM now
        System.exit(code);
    }

    /** Runs once and gives the printed JSON; a run whose code throws gives RunFailed carrying the JSON. */
    public static String run(String[] args) throws IOException {
        String data = null;
        boolean dump = false;
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                data = args[++i];
            } else if ("--dump".equals(args[i])) {
                dump = true;
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.size() < 2) {
            throw new IllegalArgumentException("usage: host.Main [--data seed.json] [--dump] <kind> <class> [<method>] [<input.json>]");
        }
        String kind = rest.get(0);
        String cls = rest.get(1);
        String method = null;
        String input = null;
        if (rest.size() == 3) {
            if (rest.get(2).endsWith(".json")) {
                input = rest.get(2);
            } else {
                method = rest.get(2);
            }
        } else if (rest.size() > 3) {
            method = rest.get(2);
            input = rest.get(3);
        }
        reset();
        if (data != null) {
            seed(JSON.parseObject(read(data), Feature.OrderedField));
        }
        Database.resetWritten();
        Object in = input == null ? null : JSON.parse(read(input), Feature.OrderedField);
        Main main = new Main();
        Map<String, Object> out = new LinkedHashMap<>();
        Throwable failure = null;
        try {
            out.put("result", plain(main.start(kind, Class.forName(cls), method, in)));
        } catch (Throwable t) {
            failure = t;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("type", t.getClass().getName());
            err.put("message", t.getMessage());
            if (t instanceof KDException && ((KDException) t).getErrorCode() != null) {
                err.put("code", ((KDException) t).getErrorCode().getCode());
            }
            out.put("error", err);
        } finally {
            // what the run handed to the pools ends before the run's request ends and its result prints
            ThreadPools.awaitIdle();
            Request.end();
        }
        if (dump) {
            out.put("entities", EntityStore.get().dump());
            out.put("tables", plain(Database.dump()));
            out.put("cubes", OlapServer.dump());
            List<Object> vs = new ArrayList<>();
            for (View v : main.views) {
                vs.add(v.dump());
            }
            out.put("views", vs);
            out.putAll(main.extra);
            if (!HttpStandIn.dumpAll().isEmpty()) {
                out.put("servers", HttpStandIn.dumpAll());
            }
        }
        String text = JSON.toJSONString(out, PRINT, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
        if (failure != null) {
            throw new RunFailed(text, failure);
        }
        return text;
    }

    /** A run whose code threw: the message is the printed JSON, the cause what the code threw. */
    public static final class RunFailed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        RunFailed(String json, Throwable cause) {
            super(json, cause);
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static void reset() {
        EntityStore.get().clear();
        Database.unbindAll();
        Database.execute("drop all objects", null);
        OlapServer.reset();
        Request.end();
        TimeServiceHelper.setNow(null);
        RequestContext.set(new RequestContext());
    }

    private static void seed(JSONObject seed) {
        if (seed.containsKey("now")) {
            TimeServiceHelper.setNow(Values.toDate(seed.getString("now")));
        }
        JSONObject ctx = seed.getJSONObject("context");
        if (ctx != null) {
            RequestContext rc = RequestContext.get();
            if (ctx.containsKey("userId")) {
                rc.setCurrUserId(ctx.getLongValue("userId"));
            }
            if (ctx.containsKey("userName")) {
                rc.setUserName(ctx.getString("userName"));
            }
            if (ctx.containsKey("accountId")) {
                rc.setAccountId(ctx.getString("accountId"));
            }
            if (ctx.containsKey("loginIP")) {
                rc.setLoginIP(ctx.getString("loginIP"));
            }
            if (ctx.containsKey("traceId")) {
                rc.setTraceId(ctx.getString("traceId"));
            }
        }
        JSONObject params = seed.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                System.setProperty(k, params.getString(k));
            }
        }
        if (seed.containsKey("servers")) {
            HttpStandIn.start(seed.getJSONObject("servers"));
        }
        JSONArray sql = seed.getJSONArray("sql");
        if (sql != null) {
            for (Object s : sql) {
                Database.execute(s.toString(), null);
            }
        }
        JSONObject tables = seed.getJSONObject("tables");
        for (String t : tables == null ? new java.util.HashSet<String>() : tables.keySet()) {
            JSONObject b = tables.getJSONObject(t);
            JSONObject cols = b.getJSONObject("columns");
            Map<String, String> map = new LinkedHashMap<>();
            for (String p : cols == null ? new java.util.HashSet<String>() : cols.keySet()) {
                map.put(p, cols.getString(p));
            }
            Database.bind(t, b.getString("entity"), map);
        }
        JSONArray cubes = seed.getJSONArray("cubes");
        for (int i = 0; cubes != null && i < cubes.size(); i++) {
            OlapServer.load(cubes.getJSONObject(i));
        }
        OlapServer.listen(seed.getJSONArray("olapServers"));
        JSONObject entities = seed.getJSONObject("entities");
        if (entities != null) {
            for (String e : entities.keySet()) {
                EntityStore.get().load(e, entities.getJSONArray(e));
            }
        }
        Seeds.load(seed);
    }

    private Object start(String kind, Class<?> type, String method, Object in) throws Exception {
        JSONObject obj = in instanceof JSONObject ? (JSONObject) in : new JSONObject();
        switch (kind) {
            case "task": {
                AbstractTask task = (AbstractTask) newInstance(type);
                Map<String, Object> params = new LinkedHashMap<>(obj);
                task.execute(RequestContext.get(), params);
                extra.put("progress", task.getProgress());
                return task.getCustomData();
            }
            case "api":
                return call(newInstance(type), type, method == null ? "execute" : method, new JSONArray(list(in)));
            case "mq": {
                MessageAcker acker = new MessageAcker();
                JSONArray args = new JSONArray();
                args.add(obj.get("message"));
                args.add(obj.getString("messageId"));
                args.add(obj.getBooleanValue("resend"));
                args.add(acker);
                return call(newInstance(type), type, method == null ? "onMessage" : method, args);
            }
            case "form": {
                Object plugin = newInstance(type);
                View view = view(obj.getJSONObject("view"));
                Services.call(plugin, type, "setView", new Object[] {view});
                return call(plugin, type, method, obj.getJSONArray("args") == null ? new JSONArray() : obj.getJSONArray("args"));
            }
            case "call": {
                // {"new": [constructor arguments], "args": [...]} calls the method on an instance built with them,
                // {"self": {...}, "args": [...]} on an instance read from the JSON object
                Object target = obj.containsKey("new") ? construct(type, obj.getJSONArray("new"))
                        : obj.containsKey("self") ? convert(obj.get("self"), type, type, null) : null;
                JSONArray args = in instanceof JSONArray ? (JSONArray) in
                        : obj.containsKey("args") ? obj.getJSONArray("args") : new JSONArray();
                Object r = call(target, type, method, args);
                List<Object> after = new ArrayList<>();
                for (Object a : lastArgs) {
                    // printed now, a getter that throws left out (a request whose rows were never added)
                    after.add(a instanceof IFormView || a instanceof IPageCache ? null : JSON.parse(JSON.toJSONString(plain(a), PRINT,
                            SerializerFeature.IgnoreErrorGetter, SerializerFeature.WriteMapNullValue,
                            SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat),
                            Feature.OrderedField));
                }
                extra.put("args", after);
                return r;
            }
            default:
                throw new IllegalArgumentException("unknown kind: " + kind);
        }
    }

    private static List<Object> list(Object in) {
        List<Object> l = new ArrayList<>();
        l.add(in);
        return l;
    }

    /** A new instance: the public no-argument constructor, or else a static no-argument factory of the class. */
    private static Object newInstance(Class<?> type) throws Exception {
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == 0) {
                return c.newInstance();
            }
        }
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && m.getReturnType() == type) {
                return m.invoke(null);
            }
        }
        throw new Mismatch("cannot create " + type.getName());
    }

    /** Calls the public method of that name and arity whose parameters take the converted arguments. */
    private Object call(Object target, Class<?> type, String name, JSONArray args) throws Exception {
        Exception last = null;
        for (Method m : specificFirst(type.getMethods())) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i], target);
                }
            } catch (Mismatch e) {
                last = e;
                continue;
            }
            Object self = Modifier.isStatic(m.getModifiers()) ? null : target != null ? target : newInstance(type);
            lastArgs = values;
            try {
                return m.invoke(self, values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw t instanceof Exception ? (Exception) t : new IllegalStateException(t);
            }
        }
        throw new Mismatch("no public method " + name + " of " + args.size() + " arguments on " + type.getName()
                + " takes " + args + (last == null ? "" : ": " + last.getMessage()));
    }

    /** A new instance by the public constructor whose parameters take the converted arguments. */
    private Object construct(Class<?> type, JSONArray args) throws Exception {
        for (Constructor<?> c : specificFirst(type.getConstructors())) {
            if (c.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), c.getParameterTypes()[i], c.getGenericParameterTypes()[i], null);
                }
            } catch (Mismatch e) {
                continue;
            }
            try {
                return c.newInstance(values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw t instanceof Exception ? (Exception) t : new IllegalStateException(t);
            }
        }
        throw new Mismatch("no public constructor of " + type.getName() + " takes " + args);
    }

    /** Overloads with fewer parameters of type Object first, so that (String, String) is tried before (Object, String). */
    private static <T extends Executable> List<T> specificFirst(T[] all) {
        List<T> l = new ArrayList<>(Arrays.asList(all));
        l.sort(Comparator.comparingLong(e -> Arrays.stream(e.getParameterTypes()).filter(t -> t == Object.class).count()));
        return l;
    }

    /** An argument that does not fit a parameter, so that another overload or constructor is tried. */
    private static final class Mismatch extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        Mismatch(String message) {
            super(message);
        }
    }

    private Object convert(Object arg, Class<?> raw, Type generic, Object source) throws Exception {
        if (arg instanceof JSONObject && isBuilt((JSONObject) arg)) {
            Object v = build((JSONObject) arg, raw);
            if (v != null && !boxed(raw).isInstance(v)) {
                throw new Mismatch(v.getClass().getName() + " is no " + raw.getName());
            }
            return v;
        }
        if (arg instanceof JSONArray && generic instanceof ParameterizedType && Collection.class.isAssignableFrom(raw)
                && anyBuilt((JSONArray) arg)) {
            Type item = ((ParameterizedType) generic).getActualTypeArguments()[0];
            Collection<Object> c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object e : (JSONArray) arg) {
                c.add(convert(e, item instanceof Class ? (Class<?>) item : Object.class, item, source));
            }
            return c;
        }
        if (arg instanceof JSONObject && Map.class.isAssignableFrom(raw) && raw.isAssignableFrom(LinkedHashMap.class)
                && anyBuilt(((JSONObject) arg).values())) {
            Type item = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                m.put(e.getKey(), convert(e.getValue(), item instanceof Class ? (Class<?>) item : Object.class, item, source));
            }
            return m;
        }
        if (arg instanceof JSONArray && raw.isArray() && !raw.getComponentType().isPrimitive()
                && anyBuilt((JSONArray) arg)) {
            Object[] a = (Object[]) java.lang.reflect.Array.newInstance(raw.getComponentType(), ((JSONArray) arg).size());
            for (int i = 0; i < a.length; i++) {
                a[i] = convert(((JSONArray) arg).get(i), raw.getComponentType(), raw.getComponentType(), source);
            }
            return a;
        }
        try {
            Object v = plainConvert(arg, raw, generic, source);
            if (v == null && arg != null && !(arg instanceof JSONObject)) {
                throw new Mismatch(arg + " is no " + raw.getName());
            }
            return v;
        } catch (Mismatch e) {
            throw e;
        } catch (RuntimeException e) {
            throw new Mismatch(String.valueOf(e.getMessage()));
        }
    }

    private Object plainConvert(Object arg, Class<?> raw, Type generic, Object source) {
        if (arg == null || raw.isInstance(arg) && !(arg instanceof JSONObject) && !(arg instanceof JSONArray)) {
            return arg;
        }
        if (IFormView.class.isAssignableFrom(raw)) {
            return view((JSONObject) arg);
        }
        if (raw == IPageCache.class) {
            View v = view(new JSONObject());
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                v.getPageCache().put(e.getKey(), String.valueOf(e.getValue()));
            }
            return v.getPageCache();
        }
        if (raw == ClosedCallBackEvent.class) {
            JSONObject o = (JSONObject) arg;
            return new ClosedCallBackEvent(source, o.getString("actionId"), o.get("returnData"));
        }
        if (raw == Object.class) {
            return arg;
        }
        return JSON.parseObject(JSON.toJSONString(arg), generic);
    }

    private static boolean isBuilt(JSONObject o) {
        return o.containsKey("new") || o.containsKey("class") || o.containsKey("of");
    }

    /** Whether any of the values is an object to build, so that the values are converted one by one. */
    private static boolean anyBuilt(Collection<Object> values) {
        return values.stream().anyMatch(e -> e instanceof JSONObject && isBuilt((JSONObject) e));
    }

    private static Class<?> boxed(Class<?> raw) {
        return raw.isPrimitive() ? MethodType.methodType(raw).wrap().returnType() : raw;
    }

    /** An object the module's own code makes: {"of": "<class>.<static method>", "args": [...]} gives what that
     *  method returns; {"class": "<class>", "new": [constructor arguments]} a new instance of the named class, or of
     *  the parameter's type when "class" is left out. The other keys are then set as properties (a public setter,
     *  else the field of that name, private or final too), and "calls": [["<method>", arguments...], ...] calls
     *  public methods on it in turn; "get": "<path>" then steps into the result by property names, list indexes (-1
     *  the last) and map keys, dot-separated. Values at any depth (list and array items, map values) may take these forms. */
    private Object build(JSONObject o, Class<?> raw) throws Exception {
        Object v;
        if (o.containsKey("of")) {
            String of = o.getString("of");
            int dot = of.lastIndexOf('.');
            JSONArray args = o.containsKey("args") ? o.getJSONArray("args") : new JSONArray();
            Object[] kept = lastArgs;
            v = call(null, Class.forName(of.substring(0, dot)), of.substring(dot + 1), args);
            lastArgs = kept;
        } else {
            Class<?> type = o.containsKey("class") ? Class.forName(o.getString("class")) : raw;
            v = o.containsKey("new") ? construct(type, o.getJSONArray("new")) : newInstance(type);
        }
        for (Map.Entry<String, Object> e : o.entrySet()) {
            String key = e.getKey();
            if ("calls".equals(key)) {
                for (Object c : (JSONArray) e.getValue()) {
                    JSONArray a = (JSONArray) c;
                    Object[] kept = lastArgs;
                    call(v, v.getClass(), a.getString(0), new JSONArray(a.subList(1, a.size())));
                    lastArgs = kept;
                }
            } else if (!"of".equals(key) && !"args".equals(key) && !"class".equals(key) && !"new".equals(key)
                    && !"get".equals(key)) {
                setProperty(v, key, e.getValue());
            }
        }
        for (String step : o.containsKey("get") ? o.getString("get").split("\\.") : new String[0]) {
            v = step(v, step);
        }
        return v;
    }

    /** One step of a "get" path: a list or array index, a map key, a public getter or a field. */
    private static Object step(Object v, String step) throws Exception {
        if (v instanceof List && step.matches("-?\\d+")) {
            int i = Integer.parseInt(step);
            return ((List<?>) v).get(i < 0 ? ((List<?>) v).size() + i : i);
        }
        if (v instanceof Object[] && step.matches("-?\\d+")) {
            int i = Integer.parseInt(step);
            return ((Object[]) v)[i < 0 ? ((Object[]) v).length + i : i];
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).get(step);
        }
        String getter = Character.toUpperCase(step.charAt(0)) + step.substring(1);
        for (String name : new String[] {"get" + getter, "is" + getter, step}) {
            try {
                return v.getClass().getMethod(name).invoke(v);
            } catch (NoSuchMethodException e) {
                // try the next name, then the field
            }
        }
        Field f = field(v.getClass(), step);
        if (f == null) {
            throw new Mismatch("no " + step + " on " + v.getClass().getName());
        }
        return f.get(v);
    }

    /** The field of that name, private or final too, of the class or a superclass; null when none has it. */
    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private void setProperty(Object target, String key, Object value) throws Exception {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    m.invoke(target, convert(value, m.getParameterTypes()[0], m.getGenericParameterTypes()[0], null));
                    return;
                } catch (Mismatch e) {
                    // another setter of that name, or the field
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof Exception ? (Exception) t : new IllegalStateException(t);
                }
            }
        }
        Field f = field(target.getClass(), key);
        if (f == null) {
            throw new Mismatch("no property " + key + " on " + target.getClass().getName());
        }
        f.set(target, convert(value, f.getType(), f.getGenericType(), null));
    }

    /** A stand-in view: {"formId", "billFormId" (a list view), "pageId", "appId", "values", "pageCache",
     *  "viewState", "controls": [keys] or {key: control class, e.g. "Label"}, "customParams"}. */
    private View view(JSONObject o) {
        if (o == null) {
            o = new JSONObject();
        }
        FormShowParameter p = o.containsKey("billFormId") ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(o.getString("formId"));
        p.setPageId(o.getString("pageId"));
        p.setAppId(o.getString("appId"));
        if (o.containsKey("customParams")) {
            p.setCustomParams(o.getJSONObject("customParams"));
        }
        View v;
        if (p instanceof ListShowParameter) {
            ((ListShowParameter) p).setBillFormId(o.getString("billFormId"));
            v = new ListView((ListShowParameter) p);
        } else {
            v = new View(p);
        }
        if (o.containsKey("values")) {
            for (Map.Entry<String, Object> e : o.getJSONObject("values").entrySet()) {
                v.getModel().setValue(e.getKey(), e.getValue());
            }
        }
        if (o.containsKey("pageCache")) {
            for (Map.Entry<String, Object> e : o.getJSONObject("pageCache").entrySet()) {
                v.getPageCache().put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (o.containsKey("viewState")) {
            v.getViewStates().putAll(o.getJSONObject("viewState"));
        }
        Object controls = o.get("controls");
        if (controls instanceof JSONArray) {
            for (Object key : (JSONArray) controls) {
                v.addControl(key.toString(), null);
            }
        } else if (controls instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) controls).entrySet()) {
                v.addControl(e.getKey(), control(e.getValue().toString()));
            }
        }
        views.add(v);
        return v;
    }

    /** A control of a class named simply (in kd.bos.form.control, .container or .field) or fully. */
    private static Control control(String type) {
        for (String pkg : new String[] {"", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."}) {
            try {
                return (Control) Class.forName(pkg + type).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown control type: " + type);
    }

    /** Values made printable: dynamic objects as maps of their values, collections element by element. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return EntityStore.toMap((DynamicObject) v);
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        return v;
    }
}
