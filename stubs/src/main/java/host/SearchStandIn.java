// Host stand-in for the search server: indexes of JSON documents in memory, "_doc" to add one, "_search" with
// a bool query of term, terms, range, match_all and nested bool clauses; hits sorted, paged, counted.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class SearchStandIn extends HttpStandIn {

    private final Map<String, List<JSONObject>> indices = new LinkedHashMap<>();
    private long lastId;

    @Override
    protected void reset(JSONObject seed) {
        indices.clear();
        lastId = 0;
        JSONObject given = seed.getJSONObject("indices");
        if (given != null) {
            for (String name : given.keySet()) {
                for (Object doc : given.getJSONArray(name)) {
                    add(name, (JSONObject) doc);
                }
            }
        }
    }

    @Override
    protected Object dump() {
        return indices;
    }

    private String add(String index, JSONObject doc) {
        String id = String.valueOf(++lastId);
        indices.computeIfAbsent(index, k -> new ArrayList<>()).add(doc);
        return id;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> query, JSONObject body) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("unknown path " + path);
        }
        String index = parts[0];
        if ("_doc".equals(parts[1])) {
            return new JSONObject().fluentPut("_index", index).fluentPut("_id", add(index, body))
                    .fluentPut("result", "created").toJSONString();
        }
        if (!"_search".equals(parts[1])) {
            throw new IllegalArgumentException("unknown path " + path);
        }
        List<JSONObject> hits = new ArrayList<>();
        // An index that was never written to gives no hits here, where the search server answers a
        // missing index with an index_not_found error.
        for (JSONObject doc : indices.getOrDefault(index, new ArrayList<>())) {
            if (body.getJSONObject("query") == null || matches(doc, body.getJSONObject("query"))) {
                hits.add(doc);
            }
        }
        JSONArray sort = body.getJSONArray("sort");
        if (sort != null) {
            for (int k = sort.size() - 1; k >= 0; k--) {
                JSONObject s = sort.getJSONObject(k);
                String field = s.keySet().iterator().next();
                // Every field sorts by its text, so 10 comes before 9, and a missing value sorts
                // as "" first when ascending; the search server orders numbers by value and puts
                // missing values last.
                Comparator<JSONObject> c = Comparator.comparing(d -> d.get(field) == null ? "" : String.valueOf(d.get(field)));
                hits.sort("desc".equals(s.getJSONObject(field).getString("order")) ? c.reversed() : c);
            }
        }
        int from = body.getIntValue("from");
        int size = body.containsKey("size") ? body.getIntValue("size") : 10;
        JSONArray page = new JSONArray();
        for (int k = from; k < hits.size() && k < from + size; k++) {
            // Hits here carry no "_id" or "_score", unlike the search server's; the id that add
            // hands out is never kept with the document.
            page.add(new JSONObject(true).fluentPut("_index", index).fluentPut("_source", hits.get(k)));
        }
        JSONObject out = new JSONObject(true);
        out.put("hits", new JSONObject(true).fluentPut("total", new JSONObject().fluentPut("value", hits.size()))
                .fluentPut("hits", page));
        return out.toJSONString();
    }

    private static boolean matches(JSONObject doc, JSONObject q) {
        String kind = q.keySet().iterator().next();
        JSONObject spec = q.getJSONObject(kind);
        switch (kind) {
            case "match_all":
                return true;
            case "term": {
                String field = spec.keySet().iterator().next();
                Object v = spec.get(field);
                Object want = v instanceof JSONObject ? ((JSONObject) v).get("value") : v;
                return Values.same(doc.get(field), want);
            }
            case "terms": {
                for (String field : spec.keySet()) {
                    if (spec.get(field) instanceof JSONArray) {
                        return spec.getJSONArray(field).stream().anyMatch(w -> Values.same(doc.get(field), w));
                    }
                }
                return false;
            }
            case "range": {
                String field = spec.keySet().iterator().next();
                JSONObject r = spec.getJSONObject(field);
                Object v = doc.get(field);
                if (v == null) {
                    return false;
                }
                boolean ok = true;
                ok &= r.get("gte") == null || Values.compare(v, r.get("gte")) >= 0;
                ok &= r.get("gt") == null || Values.compare(v, r.get("gt")) > 0;
                ok &= r.get("lte") == null || Values.compare(v, r.get("lte")) <= 0;
                ok &= r.get("lt") == null || Values.compare(v, r.get("lt")) < 0;
                return ok;
            }
            case "bool":
                return all(doc, spec.get("must"), true) && all(doc, spec.get("filter"), true)
                        && all(doc, spec.get("must_not"), false) && any(doc, spec.get("should"));
            default:
                throw new IllegalArgumentException("unsupported query " + kind);
        }
    }

    private static List<JSONObject> clauses(Object c) {
        List<JSONObject> list = new ArrayList<>();
        if (c instanceof JSONArray) {
            ((JSONArray) c).forEach(o -> list.add((JSONObject) o));
        } else if (c instanceof JSONObject) {
            list.add((JSONObject) c);
        }
        return list;
    }

    private static boolean all(JSONObject doc, Object c, boolean want) {
        return clauses(c).stream().allMatch(q -> matches(doc, q) == want);
    }

    private static boolean any(JSONObject doc, Object c) {
        List<JSONObject> list = clauses(c);
        return list.isEmpty() || list.stream().anyMatch(q -> matches(doc, q));
    }
}
