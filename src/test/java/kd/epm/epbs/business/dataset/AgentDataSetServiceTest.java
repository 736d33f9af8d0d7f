/*
 * Drives AgentDataSetService through a dataset's lifecycle against the agent server named by the
 * agenturl of the EPIC_PARAMS setting. Only the first run declares the server on port 18931; every
 * later call passes just the parameter seed. The server's datasets carry over between calls: the
 * second create of "sales" is refused as taken, and the listing sees the rows written earlier.
 */
package kd.epm.epbs.business.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** A knowledge base created (a second one of the same name refused), synced, updated, trimmed, listed, emptied, deleted. */
class AgentDataSetServiceTest {

    /**
     * PARAM is the tail of a seed, starting after the opening brace. Callers prepend "{" or
     * "{'servers': ..., " to complete it. Its agenturl port matches the server port.
     */
    static final String PARAM = "'entities': {'epbs_paramsetting': [{'model': 0, 'number': 'EPIC_PARAMS',"
            + " 'value': '{\\'agenturl\\': \\'http://127.0.0.1:18931\\'}'}]}}";
    static final String SVC = AgentDataSetService.class.getName();

    static JSONObject call(String method, String input) {
        // No servers key is given, so the call reaches the server the first run started, with its
        // state.
        return MiscRun.run("{" + PARAM, input, "call", SVC, method);
    }

    @Test
    void datasetLifecycle() {
        // The first create starts the server and gets dataset id ds1.
        JSONObject r = MiscRun.run("{'servers': {'agent': 18931}, " + PARAM, "['sales']", "call", SVC, "createDataset");
        assertEquals("ds1", r.getJSONObject("result").getJSONObject("data").getString("id"));
        // The HTTP 400 body is wrapped in the failure message, which is returned under "error"
        // rather than "result".
        assertEquals("创建知识库失败：HTTP 400: {\"code\":400,\"message\":\"dataset name missing or taken: sales\"}",
                call("createDataset", "['sales']").getJSONObject("error").getString("message"));
        call("syncJsonData", "['ds1', [{'id': '1', 'org': 'E1', 'amt': 100}, {'id': '2', 'org': 'E2', 'amt': 30}]]");
        // The update is keyed on "id". Row 2 exists and is updated; row 3 does not and is
        // inserted, giving 1 and 1.
        r = call("updateJsonData", "['ds1', 'id', [{'id': '2', 'amt': 35}, {'id': '3', 'org': 'E3', 'amt': 9}]]");
        assertEquals("{\"inserted\":1,\"updated\":1}", r.getJSONObject("result").getString("data"));
        // Deleting id 1 leaves rows 2 and 3, which is why the listing reports a row count of 2.
        assertEquals(1, call("deleteJsonData", "['ds1', 'id', ['1']]").getJSONObject("result").getJSONObject("data").getIntValue("deleted"));
        r = call("listDatasets", null);
        JSONObject listed = r.getJSONObject("result").getJSONArray("data").getJSONObject(0);
        assertEquals("ds1 sales table 2", listed.getString("id") + " " + listed.getString("name") + " "
                + listed.getString("chunkMethod") + " " + listed.getString("rowCount"));
        // Row 2 keeps org E2 from the sync and takes amt 35 from the update. The rows are read
        // from the server state under servers/18931.
        assertEquals("[{\"org\":\"E2\",\"amt\":35,\"id\":\"2\"},{\"org\":\"E3\",\"amt\":9,\"id\":\"3\"}]",
                r.getJSONObject("servers").getJSONObject("18931").getJSONObject("datasets").getJSONObject("ds1").getString("rows"));
        // deleteDocuments removes both remaining rows. deleteDatasets then takes a list of dataset
        // ids.
        assertEquals(2, call("deleteDocuments", "['ds1']").getJSONObject("result").getJSONObject("data").getIntValue("deleted"));
        assertEquals(1, call("deleteDatasets", "[['ds1']]").getJSONObject("result").getJSONObject("data").getIntValue("deleted"));
    }
}
