/*
 * Tests writing and reading data-trace records through MiscRun, which loads a seed of context and
 * entity tables and returns the tables after the call. On the write side, each event becomes an
 * emr_datatrace header stamped with the context user and trace id. Each data id listed in its
 * updateFieldMap becomes an emr_datatrace_entry row that points back to the header through logid.
 * On the read side, READ_SEED holds rows of that same shape, and they are looked up by data id, by
 * relation data id and field, and by cube cell. For cells, a cube transaction's traceId is matched
 * against a header's olaptraceid.
 */
package kd.epm.epbs.business.datatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/**
 * Trace events are written (on a pool thread) as a header row and one entry row per changed data id; an
 * event replacing an old one inherits its OLAP trace id and deletes it. A relational save with one delete and one
 * create request logs one delete and one create event (e.g. not the delete twice).
 */
class DataTraceHelperTest {

    /**
     * The context supplies the user name and trace id copied onto each new header. Row 500 is the
     * old event that an event with oldId 500 replaces.
     */
    static final String SEED = "{'context': {'userName': 'ann', 'traceId': 't9'},"
            + " 'entities': {'emr_datatrace': [{'id': 500, 'olaptraceid': '8800', 'opname': 'old', 'eventtype': 'C'}]}}";

    @Test
    void writesHeadersAndEntries() throws Exception {
        // written on a pool thread, and printed by the run once the pool is done
        JSONObject out = MiscRun.run(SEED, "[[{'eventType': 'C1', 'opName': 'rule', 'opDesc': {'k': 'v'}, 'sourceId': 9,"
                + " 'updateFieldMap': {'amount': [101, 102]}}, {'eventType': 'S6', 'opName': 'merge', 'oldId': 500}]]",
                "call", "kd.epm.epbs.business.datatrace.DataTraceHelper", "logDataTrace").getJSONObject("entities");
        // Two events give two headers. The replaced row 500 is deleted, so there are not three.
        JSONArray headers = out.getJSONArray("emr_datatrace");
        assertEquals(2, headers.size());
        assertEquals("ann", headers.getJSONObject(0).getString("username"));
        assertEquals("t9", headers.getJSONObject(0).getString("traceid"));
        // The event type C1 is stored in the header as "C".
        assertEquals("C", headers.getJSONObject(0).getString("eventtype"));
        // The opDesc object is stored as JSON text.
        assertEquals("{\"k\":\"v\"}", headers.getJSONObject(0).getString("opdesc"));
        // sourceId 9 is stored as eventsourceid.
        assertEquals(9, headers.getJSONObject(0).getLongValue("eventsourceid"));
        // The merge event with oldId 500 takes over the old header's olaptraceid 8800.
        assertEquals("8800", headers.getJSONObject(1).getString("olaptraceid"));
        JSONArray entries = out.getJSONArray("emr_datatrace_entry");
        assertEquals(2, entries.size());
        // The amount list 101, 102 becomes two entry rows in that order, both pointing at the
        // first header's id.
        assertEquals(headers.getJSONObject(0).getLongValue("id"), entries.getJSONObject(0).getLongValue("logid"));
        assertEquals(102, entries.getJSONObject(1).getLongValue("dataid"));
        assertEquals("amount", entries.getJSONObject(1).getString("field"));

        // The three actions D, C, D give two log entries, one per distinct action, so the delete
        // is not logged twice. The second entry carries the logId "77" as the number 77.
        JSONArray logs = MiscRun.run(null, "[[{'action': 'D'}, {'action': 'C'}, {'action': 'D'}],"
                + " {'modelId': 1, 'bizModel': 'BM1', 'eventTypeEnum': 'D7', 'opName': 'save', 'logId': '77'}]",
                "call", "kd.epm.epbs.business.datatrace.DataTraceUtils", "getTraceLogInfo").getJSONArray("result");
        assertEquals(2, logs.size());
        assertEquals(77, logs.getJSONObject(1).getIntValue("id"));
    }

    /** The shape the trace writes, read back. */
    static final String READ_SEED = "{'entities': {'emr_datatrace': [{'id': 1, 'username': 'ann', 'opname': 'add',"
            + " 'opdate': '2026-01-01 00:00:00', 'traceid': 't1', 'eventtype': 'E', 'eventsourceid': 3, 'olaptraceid': '555'},"
            + " {'id': 2, 'username': 'bob', 'opname': 'rule', 'traceid': 't2', 'eventtype': 'C', 'eventsourceid': 4},"
            + " {'id': 3, 'username': 'cat', 'opname': 'merge', 'traceid': 't3', 'eventtype': 'S'}],"
            + " 'emr_datatrace_entry': [{'logid': 2, 'dataid': 101, 'field': 'amount', 'opdate': '2026-01-02 00:00:00'},"
            + " {'logid': 1, 'dataid': 101, 'field': 'amount', 'opdate': '2026-01-01 00:00:00'},"
            + " {'logid': 3, 'dataid': 101, 'field': 'amount', 'opdate': '2026-01-03 00:00:00'},"
            + " {'logid': 2, 'dataid': 102, 'field': 'amount', 'opdate': '2026-01-02 00:00:00'}],"
            + " 'emr_datatracesource': [{'logid': 2, 'sourceid': 901}, {'logid': 2, 'sourceid': 902}],"
            + " 'epbs_model': [{'id': 1, 'number': 'M1'}],"
            + " 'epbs_dimtype': [{'id': 3, 'number': 'Period', 'membertreemodel': 'epbs_periodmembertree', 'basemembermodel': 'epbs_periodbase'},"
            + " {'id': 4, 'number': 'Year', 'membertreemodel': 'epbs_yearmembertree'}],"
            + " 'epbs_dimension': [{'id': 13, 'number': 'Period', 'dtypeid': 3, 'model': 1}, {'id': 14, 'number': 'Year', 'dtypeid': 4, 'model': 1}],"
            + " 'epbs_struct_view': [{'id': 301, 'number': 'Default', 'dimension': 13, 'isdefault': true}],"
            + " 'epbs_periodmembertree': [{'id': 3001, 'number': 'M03', 'dimension': 13, 'view': 301, 'member': 9001, 'level': 1, 'dseq': 1}],"
            + " 'epbs_periodbase': [{'id': 9001, 'number': 'M03', 'startmonth': 3, 'startday': 1}]},"
            + " 'cubes': [{'name': 'C1', 'dimensions': {'Period': ['M03'], 'Year': ['2026'], 'Entity': ['E1', 'E2']}, 'measures': ['money'],"
            + " 'transactions': [{'Period': 'M03', 'Year': '2026', 'Entity': 'E1', 'traceId': 555, 'time': '2026-03-05 10:00:00'},"
            + " {'Period': 'M03', 'Year': '2026', 'Entity': 'E2', 'traceId': 556, 'time': '2026-03-06 10:00:00'},"
            + " {'Period': 'M03', 'Year': '2026', 'Entity': 'E1', 'traceId': 554, 'time': '2026-02-01 10:00:00'}]}]}";
    /**
     * HELPER is the class name passed to MiscRun for the read calls.
     */
    static final String HELPER = "kd.epm.epbs.business.datatrace.DataTraceHelper";

    /**
     * Checks that each lookup finds the right trace header from the entry rows, sources and cube
     * transactions of READ_SEED.
     */
    @Test
    void readsBackByDataIdAndCell() {
        // each data id gets its latest entry row, however many rows another id has
        JSONObject byData = MiscRun.run(READ_SEED, "[{'101': '9', '102': '1', '300': '1'}]", "call", HELPER, "batchQueryTraceInfo")
                .getJSONObject("result");
        assertEquals("cat", byData.getJSONObject("101").getString("opUser"));
        assertEquals("bob", byData.getJSONObject("102").getString("opUser"));
        assertEquals("C1", byData.getJSONObject("102").getString("eventType"));
        assertEquals("add", byData.getJSONObject("300").getString("opName"));
        // Data id 102 with field amount resolves to log 2 and its trace id t2.
        JSONObject last = MiscRun.run(READ_SEED, "[102, '1', 'amount']", "call", HELPER, "getRelationTraceInfo").getJSONObject("result");
        assertEquals("t2", last.getString("traceId"));
        // the latest of several entry rows
        assertEquals("t3", MiscRun.run(READ_SEED, "[101, '1', 'amount']", "call", HELPER, "getRelationTraceInfo")
                .getJSONObject("result").getString("traceId"));
        // Id 999 has no entry row at all, and the result is header 1, the one with event type E.
        JSONObject added = MiscRun.run(READ_SEED, "[999, '1', 'amount']", "call", HELPER, "getRelationTraceInfo").getJSONObject("result");
        assertEquals("t1", added.getString("traceId"));
        // The cell M03/2026/E1 of cube C1 has transactions with traceId 555 and 554. Only 555
        // matches a header's olaptraceid (header 1). That header's eventsourceid 3 becomes
        // objectId, and its stored type E reads back as E11.
        JSONObject cell = MiscRun.run(READ_SEED, "[1, 'C1', {'Period': 'M03', 'Year': '2026', 'Entity': 'E1'}, 0]", "call", HELPER,
                "getOlapTraceInfo").getJSONObject("result");
        assertEquals("ann", cell.getString("opUser"));
        assertEquals("E11", cell.getString("eventType"));
        assertEquals(3, cell.getIntValue("objectId"));
        // The entry data ids of log 2 come back in seed order. The sources of log 2 come back the
        // same way.
        JSONArray entries = MiscRun.run(READ_SEED, "[2]", "call", HELPER, "getTraceInfoEntry").getJSONArray("result");
        assertEquals("[{\"dataId\":101},{\"dataId\":102}]", entries.toJSONString());
        JSONArray sources = MiscRun.run(READ_SEED, "[2]", "call", HELPER, "getTraceInfoSource").getJSONArray("result");
        assertEquals("[{\"sourceId\":901},{\"sourceId\":902}]", sources.toJSONString());
    }
}
