/*
 * Sends documents and searches to the search server over HTTP through HttpUtils, using one shared
 * instance that holds no state of its own. Each call builds its URL from the system property as it
 * is at that moment, so the base can change at run time. An unset base fails before any request is
 * made. A search builds a request body, posts it, and turns the hits into one page of source
 * documents plus the total.
 */
package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Client of the search server (REST, the server's base URL in setting epbs.elasticsearch.url): documents
 * are written to an index and found again with a query of the server's query language.
 */
public class ElasticSearchService {

    public static final String URL_KEY = "epbs.elasticsearch.url";

    /**
     * The class holds no fields, so one instance can serve all threads.
     */
    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    private static String url(String index, String action) {
        String base = System.getProperty(URL_KEY);
        if (StringUtils.isEmpty(base)) {
            throw new KDBizException("search server not configured: " + URL_KEY);
        }
        return StringUtils.removeEnd(base, "/") + "/" + index + "/" + action;
    }

    /** Adds one document (JSON object text); the server gives it an id. */
    public void insertDoc(String index, String json) {
        try {
            // The response is ignored, and an I/O failure becomes a business error carrying its
            // message.
            HttpUtils.execute("POST", url(index, "_doc"), json);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The documents matching the query (JSON of the query language), sorted by the field (descending) when
     * one is given, from the offset, at most size of them; the total count of matches goes to the result.
     */
    public SearchResult search(String index, String query, String sortField, int from, int size) {
        // The ordered JSONObject keeps keys in insertion order, so the body is sent as query,
        // sort, from, size.
        JSONObject body = new JSONObject(true);
        // The query text must parse to a JSON object, which becomes the body's "query".
        body.put("query", JSON.parseObject(query));
        if (StringUtils.isNotEmpty(sortField)) {
            JSONArray sort = new JSONArray();
            // Adds a single sort clause; for example, sortField "time" gives
            // [{"time":{"order":"desc"}}]. Without a field, the server's own order is kept.
            sort.add(new JSONObject().fluentPut(sortField, new JSONObject().fluentPut("order", "desc")));
            body.put("sort", sort);
        }
        // For example, from 20 and size 10 ask for the third page of ten.
        body.put("from", from);
        body.put("size", size);
        try {
            JSONObject hits = JSON.parseObject(HttpUtils.execute("POST", url(index, "_search"), body.toJSONString()))
                    .getJSONObject("hits");
            SearchResult result = new SearchResult();
            // Reads hits.total.value, the object form of the total, so it counts all matches and
            // not just this page.
            result.total = hits.getJSONObject("total").getLongValue("value");
            for (Object hit : hits.getJSONArray("hits")) {
                // Only each hit's _source is kept; ids and scores are dropped.
                result.docs.add(((JSONObject) hit).getJSONObject("_source"));
            }
            return result;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** One page of matching documents and the total number of matches. */
    public static class SearchResult {
        /**
         * These fields are set directly by search, since the outer class can write them even
         * though they are private.
         */
        private long total;
        private final List<Map<String, Object>> docs = new ArrayList<>();

        public long getTotal() {
            return total;
        }

        public List<Map<String, Object>> getDocs() {
            // Returns the live list, so any change the caller makes shows in the result.
            return docs;
        }
    }
}
