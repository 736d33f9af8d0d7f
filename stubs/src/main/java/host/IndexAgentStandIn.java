// Host stand-in for the agent's index service (/api/es/...): indexes with typed fields and documents kept in
// memory; documents are upserted by their "id", found by equality filters and paged from page 1. A seed may
// give indexes: {name: {"fields": {field: type}, "docs": [...]}}. Also the agent's knowledge bases (/api/ragflow/datasets):
// datasets of JSON rows, created by a unique name, fully synced, updated, deleted by a key field, emptied; a seed
// may give datasets: {id: {"name", "chunkMethod", "rows": [...]}}.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class IndexAgentStandIn extends HttpStandIn {

    private static final String BASE = "/api/es";

    private static final class Index {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, JSONObject> docs = new LinkedHashMap<>();
    }

    private static final String DATASETS = "/api/ragflow/datasets";

    private final Map<String, Index> indexes = new LinkedHashMap<>();
    private final Map<String, JSONObject> datasets = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> datasetRows = new LinkedHashMap<>();
    private long lastId;

    @Override
    protected void reset(JSONObject seed) {
        indexes.clear();
        datasets.clear();
        datasetRows.clear();
        lastId = 0;
        JSONObject given = seed.getJSONObject("indexes");
        for (String name : given == null ? new ArrayList<String>() : given.keySet()) {
            Index i = new Index();
            JSONObject spec = given.getJSONObject(name);
            JSONObject fields = spec.getJSONObject("fields");
            if (fields != null) {
                fields.forEach((f, t) -> i.fields.put(f, String.valueOf(t)));
            }
            JSONArray docs = spec.getJSONArray("docs");
            for (int k = 0; docs != null && k < docs.size(); k++) {
                i.docs.put(docs.getJSONObject(k).getString("id"), docs.getJSONObject(k));
            }
            indexes.put(name, i);
        }
        JSONObject sets = seed.getJSONObject("datasets");
        for (String id : sets == null ? new ArrayList<String>() : sets.keySet()) {
            JSONObject d = sets.getJSONObject(id);
            datasets.put(id, new JSONObject(true).fluentPut("id", id).fluentPut("name", d.getString("name"))
                    .fluentPut("chunkMethod", d.getString("chunkMethod")));
            JSONArray rows = d.getJSONArray("rows");
            datasetRows.put(id, new ArrayList<>(rows == null ? new ArrayList<JSONObject>() : rows.toJavaList(JSONObject.class)));
        }
    }

    @Override
    protected Object dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        indexes.forEach((n, i) -> out.put(n, new JSONObject(true).fluentPut("fields", i.fields).fluentPut("docs", i.docs.values())));
        if (!datasets.isEmpty()) {
            Map<String, Object> ds = new LinkedHashMap<>();
            datasets.forEach((id, d) -> ds.put(id, new JSONObject(true).fluentPut("name", d.getString("name"))
                    .fluentPut("rows", datasetRows.get(id))));
            out.put("datasets", ds);
        }
        return out;
    }

    private Index index(String name) {
        Index i = indexes.get(name);
        if (i == null) {
            throw new IllegalArgumentException("index not found: " + name);
        }
        return i;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> query, JSONObject body) {
        if (path.startsWith(DATASETS)) {
            return datasets(method, path.substring(DATASETS.length()), body);
        }
        String name = body.getString("indexName");
        switch (path.startsWith(BASE) ? path.substring(BASE.length()) : path) {
            case "/indexes/list":
                return ok(new JSONObject().fluentPut("indexes", new ArrayList<>(indexes.keySet())));
            case "/indexes/create": {
                if (indexes.containsKey(name)) {
                    throw new IllegalArgumentException("index already exists: " + name);
                }
                Index i = new Index();
                for (Object f : body.getJSONArray("fields")) {
                    i.fields.put(((JSONObject) f).getString("name"), ((JSONObject) f).getString("type"));
                }
                indexes.put(name, i);
                return ok(new JSONObject().fluentPut("indexName", name).fluentPut("fieldCount", i.fields.size()));
            }
            case "/indexes/delete":
                return ok(new JSONObject().fluentPut("deleted", indexes.remove(name) != null));
            case "/indexes/exists":
                return ok(new JSONObject().fluentPut("exists", indexes.containsKey(name)));
            case "/indexes/fields/list": {
                Index i = index(query.get("indexName"));
                JSONArray fields = new JSONArray();
                i.fields.forEach((n, t) -> fields.add(field(n, t)));
                return ok(new JSONObject().fluentPut("fieldCount", fields.size()).fluentPut("fields", fields));
            }
            case "/indexes/fields/add": {
                Index i = index(name);
                JSONArray added = new JSONArray();
                List<String> skipped = new ArrayList<>();
                for (Object o : body.getJSONArray("fields")) {
                    JSONObject f = (JSONObject) o;
                    if (i.fields.containsKey(f.getString("name"))) {
                        skipped.add(f.getString("name"));
                    } else {
                        i.fields.put(f.getString("name"), f.getString("type"));
                        added.add(field(f.getString("name"), f.getString("type")));
                    }
                }
                return ok(new JSONObject().fluentPut("status", skipped.isEmpty() ? "success" : "partial")
                        .fluentPut("message", added.size() + " added, " + skipped.size() + " skipped")
                        .fluentPut("addedCount", added.size()).fluentPut("skippedFields", skipped)
                        .fluentPut("addedFields", added));
            }
            case "/documents/bulk": {
                Index i = index(name);
                for (Object o : body.getJSONArray("documents")) {
                    JSONObject doc = (JSONObject) o;
                    String id = doc.getString("id") == null ? String.valueOf(++lastId) : doc.getString("id");
                    i.docs.put(id, doc);
                }
                return ok(new JSONObject().fluentPut("upserted", body.getJSONArray("documents").size()));
            }
            case "/documents/delete": {
                Index i = index(name);
                int n = 0;
                for (Object id : body.getJSONArray("ids")) {
                    n += i.docs.remove(String.valueOf(id)) != null ? 1 : 0;
                }
                return ok(new JSONObject().fluentPut("deleted", n));
            }
            case "/documents/delete-by-field": {
                Index i = index(name);
                List<String> values = body.getJSONArray("values").toJavaList(String.class);
                int before = i.docs.size();
                i.docs.values().removeIf(d -> values.contains(d.getString(body.getString("fieldName"))));
                return ok(new JSONObject().fluentPut("deleted", before - i.docs.size()));
            }
            case "/search/fields":
                return ok(search(index(name), body));
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private String datasets(String method, String path, JSONObject body) {
        if (path.isEmpty() && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            datasets.forEach((id, d) -> list.add(new JSONObject(true).fluentPutAll(d).fluentPut("rowCount", datasetRows.get(id).size())));
            return ok(list);
        }
        if (path.isEmpty() && "POST".equals(method)) {
            String name = body.getString("name");
            if (name == null || datasets.values().stream().anyMatch(d -> name.equals(d.getString("name")))) {
                throw new IllegalArgumentException("dataset name missing or taken: " + name);
            }
            String id = "ds" + (++lastId);
            while (datasets.containsKey(id)) {
                id = "ds" + (++lastId);
            }
            datasets.put(id, new JSONObject(true).fluentPut("id", id).fluentPut("name", name)
                    .fluentPut("chunkMethod", body.getString("chunkMethod")));
            datasetRows.put(id, new ArrayList<>());
            return ok(datasets.get(id));
        }
        if (path.isEmpty() && "DELETE".equals(method)) {
            int n = 0;
            for (Object id : body.getJSONArray("ids")) {
                n += datasets.remove(String.valueOf(id)) != null ? 1 : 0;
                datasetRows.remove(String.valueOf(id));
            }
            return ok(new JSONObject().fluentPut("deleted", n));
        }
        List<JSONObject> rows = datasetRows.get(body.getString("datasetId"));
        if (rows == null) {
            throw new IllegalArgumentException("dataset not found: " + body.getString("datasetId"));
        }
        String field = body.getString("field");
        int before = rows.size();
        switch (path) {
            case "/json-sync":
                rows.clear();
                rows.addAll(body.getJSONArray("values").toJavaList(JSONObject.class));
                return ok(new JSONObject().fluentPut("synced", rows.size()));
            case "/json-update": {
                int updated = 0;
                for (JSONObject v : body.getJSONArray("values").toJavaList(JSONObject.class)) {
                    JSONObject old = rows.stream().filter(r -> String.valueOf(v.get(field)).equals(String.valueOf(r.get(field))))
                            .findFirst().orElse(null);
                    if (old == null) {
                        rows.add(v);
                    } else {
                        old.putAll(v);
                        updated++;
                    }
                }
                return ok(new JSONObject().fluentPut("updated", updated).fluentPut("inserted", rows.size() - before));
            }
            case "/json-delete": {
                List<String> values = body.getJSONArray("values").toJavaList(String.class);
                rows.removeIf(r -> values.contains(String.valueOf(r.get(field))));
                return ok(new JSONObject().fluentPut("deleted", before - rows.size()));
            }
            case "/delete-documents":
                rows.clear();
                return ok(new JSONObject().fluentPut("deleted", before));
            default:
                throw new IllegalArgumentException("unknown path " + DATASETS + path);
        }
    }

    private static JSONObject search(Index i, JSONObject body) {
        JSONObject filters = body.getJSONObject("filters");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject doc : i.docs.values()) {
            boolean match = true;
            for (String f : filters == null ? new ArrayList<String>() : filters.keySet()) {
                Object want = filters.get(f);
                String have = doc.getString(f);
                match &= want instanceof List ? ((List<?>) want).stream().anyMatch(w -> String.valueOf(w).equals(have))
                        : String.valueOf(want).equals(have);
            }
            if (match) {
                hits.add(doc);
            }
        }
        int size = body.getIntValue("pageSize");
        int from = Math.max(body.getIntValue("pageIndex") - 1, 0) * size;
        JSONArray records = new JSONArray();
        JSONArray select = body.getJSONArray("selectFields");
        for (int k = from; k < hits.size() && k < from + size; k++) {
            JSONObject rec = new JSONObject(true);
            for (Object f : select == null || select.isEmpty() ? new ArrayList<Object>(hits.get(k).keySet()) : select) {
                rec.put(f.toString(), hits.get(k).get(f.toString()));
            }
            records.add(rec);
        }
        return new JSONObject(true).fluentPut("total", hits.size()).fluentPut("records", records);
    }

    private static JSONObject field(String name, String type) {
        boolean text = "text".equalsIgnoreCase(type);
        return new JSONObject(true).fluentPut("name", name).fluentPut("type", type).fluentPut("searchable", text)
                .fluentPut("filterable", !text && !"dense_vector".equalsIgnoreCase(type));
    }
}
