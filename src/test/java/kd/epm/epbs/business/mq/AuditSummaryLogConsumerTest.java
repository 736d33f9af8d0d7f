/*
 * Runs the audit-summary MQ consumer through MiscRun's "mq" mode against a search server started
 * by the seed. The dump lists the stored documents by server port and then by index name, which
 * lets the test check both a write and the absence of one.
 */
package kd.epm.epbs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The audit-summary consumer writes the message's content into the index it names; no index, no write. */
class AuditSummaryLogConsumerTest {

    /**
     * The seed starts the search server on port 18932 and points the app's search parameter at it.
     */
    static final String SEED = "{'servers': {'search': 18932}, 'params': {'epbs.elasticsearch.url': 'http://127.0.0.1:18932'}}";
    static final String CONSUMER = "kd.epm.epbs.business.mq.consumer.AuditSummaryLogConsumer";

    @Test
    void writesContentIntoNamedIndex() {
        // The message content is itself a JSON string; its fields become the fields of the stored
        // document.
        JSONObject r = MiscRun.run(SEED, "{'messageId': 'm1', 'message': {'sendMessage': {'_esindex': 'acc_epm_olap_auditlog',"
                + " 'content': '{\\'modelId\\': 7, \\'opType\\': \\'data_input\\', \\'userName\\': \\'ann\\'}'}}}", "mq", CONSUMER);
        JSONArray docs = r.getJSONObject("servers").getJSONObject("18932").getJSONArray("acc_epm_olap_auditlog");
        assertEquals(1, docs.size());
        assertEquals("data_input", docs.getJSONObject(0).getString("opType"));
        // modelId comes back as the number 7 from the content string.
        assertEquals(7, docs.getJSONObject(0).getIntValue("modelId"));

        // Without _esindex the consumer fails with IllegalArgumentException, and the index never
        // appears in the dump.
        r = MiscRun.run(SEED, "{'messageId': 'm2', 'message': {'sendMessage': {'content': '{}'}}}", "mq", CONSUMER);
        assertEquals("java.lang.IllegalArgumentException", r.getJSONObject("error").getString("type"));
        assertEquals(null, r.getJSONObject("servers").getJSONObject("18932").get("acc_epm_olap_auditlog"));
    }
}
