/*
 * Drives EsIndexService through an index's lifecycle against the agent server named by the
 * agenturl of the EPIC_PARAMS setting. The first call uses SEED, which also starts the server on
 * port 18931. Later calls use ENTITIES, which has no servers key, so they reach the same server
 * and see the index and documents written before. The steps are: create with two fields, add
 * fields, upsert, page through a filtered query, delete by field value, list the fields, drop the
 * index.
 */
package kd.epm.epbs.business.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The index agent client creates an index, adds fields, upserts, queries and deletes documents. */
class EsIndexServiceTest {

    /**
     * Same setting and account as ENTITIES, plus the servers entry that starts the agent.
     */
    static final String SEED = "{'context': {'accountId': 'acc'}, 'servers': {'agent': 18931},"
            + " 'entities': {'epbs_paramsetting': [{'model': 0, 'number': 'EPIC_PARAMS',"
            + " 'value': '{\\'agenturl\\': \\'http://127.0.0.1:18931\\'}'}]}}";
    static final String ENTITIES = "{'entities': {'epbs_paramsetting': [{'model': 0, 'number': 'EPIC_PARAMS',"
            + " 'value': '{\\'agenturl\\': \\'http://127.0.0.1:18931\\'}'}]}, 'context': {'accountId': 'acc'}}";
    static final String SVC = "kd.epm.epbs.business.es.EsIndexService";

    @Test
    void indexLifecycle() {
        // The index is created with two fields, id and title.
        JSONObject r = MiscRun.run(SEED, "[{'indexName': 'docs', 'fields': [{'name': 'id', 'type': 'keyword'},"
                + " {'name': 'title', 'type': 'text'}]}]", "call", SVC, "createIndex");
        assertEquals(2, r.getJSONObject("result").getJSONObject("data").getIntValue("fieldCount"));

        // title already exists and is reported as skipped. Only tag is added.
        r = MiscRun.run(ENTITIES, "[{'indexName': 'docs', 'fields': [{'name': 'title', 'type': 'text'},"
                + " {'name': 'tag', 'type': 'keyword'}]}]", "call", SVC, "addFields");
        assertEquals(1, r.getJSONObject("result").getIntValue("addedCount"));
        assertEquals("[\"title\"]", r.getJSONObject("result").getJSONArray("skippedFields").toJSONString());

        // Id 1 appears twice. The later row (title a2) replaces the first, leaving three
        // documents.
        MiscRun.run(ENTITIES, "['docs', [{'id': '1', 'title': 'a', 'tag': 'x'}, {'id': '2', 'title': 'b', 'tag': 'y'},"
                + " {'id': '3', 'title': 'c', 'tag': 'x'}, {'id': '1', 'title': 'a2', 'tag': 'x'}]]", "call", SVC, "bulkUpsertDocuments");
        // tag x matches ids 1 and 3, so total is 2. With pageSize 1 that makes 2 pages. Page 1
        // holds id 1's updated title, so pageIndex counts from 1.
        r = MiscRun.run(ENTITIES, "[{'indexName': 'docs', 'selectFields': ['id', 'title'], 'filters': {'tag': 'x'},"
                + " 'pageIndex': 1, 'pageSize': 1}]", "call", SVC, "queryFields");
        JSONObject page = r.getJSONObject("result");
        assertEquals(2, page.getIntValue("total"));
        assertEquals(2, page.getIntValue("totalPages"));
        assertEquals("a2", page.getJSONArray("records").getJSONObject(0).getString("title"));

        // Value x removes ids 1 and 3; value z matches nothing. So deleted is 2, while valuesCount
        // counts both values given.
        r = MiscRun.run(ENTITIES, "['docs', 'tag', ['x', 'z']]", "call", SVC, "deleteByField");
        assertEquals(2, r.getJSONObject("result").getIntValue("deleted"));
        assertEquals(2, r.getJSONObject("result").getIntValue("valuesCount"));
        r = MiscRun.run(ENTITIES, "['docs']", "call", SVC, "getIndexFieldsTyped");
        // id, title and tag make 3 fields. Field 1 is the text field title, which is searchable.
        assertEquals(3, r.getJSONObject("result").getIntValue("fieldCount"));
        assertTrue(r.getJSONObject("result").getJSONArray("fields").getJSONObject(1).getBooleanValue("searchable"));
        MiscRun.run(ENTITIES, "['docs']", "call", SVC, "deleteIndex");
        r = MiscRun.run(ENTITIES, "['docs']", "call", SVC, "indexExists");
        // indexExists puts a bare boolean in result. After deleteIndex, the server's state for
        // 18931 is empty.
        assertEquals(Boolean.FALSE, r.getBoolean("result"));
        assertTrue(r.getJSONObject("servers").getJSONObject("18931").isEmpty());
    }
}
