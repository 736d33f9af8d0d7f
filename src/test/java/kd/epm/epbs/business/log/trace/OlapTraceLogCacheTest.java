/*
 * Checks that trace-op logs collected while a request runs are written to TraceOpLogService.ENTITY
 * when the request ends. Each row is filled from the request context, the operation context and
 * the clock. The first test goes through MiscRun with an operation context set on the test thread.
 * The second calls the helper and OlapTraceLogCache.saveAndReset directly on one pooled thread,
 * one request after another, so that state left by one request could not end up in the next
 * request's row.
 */
package kd.epm.epbs.business.log.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.business.MiscRun;

/** Trace-op logs collected during a request are saved when the request ends. */
class OlapTraceLogCacheTest {

    static final String SEED = "{'now': '2026-05-04 08:30:00', 'context': {'userId': 11, 'userName': 'ann', 'traceId': 'a1b2'}}";
    static final String HELPER = "kd.epm.epbs.business.log.trace.OlapTraceServiceHelper";

    @Test
    void savedAtRequestEndWithOperationAndDate() {
        // The operation context is bound to the thread, so it is set before the run and cleared in
        // finally; left in place, it would leak into later tests on this thread.
        OperationContext op = new OperationContext();
        op.setFormId("epbs_form");
        op.setFormName("Form");
        op.setOpKey("save");
        op.setOpMethod("save");
        OperationContext.set(op);
        try {
            // The arguments are the uniqueid and the extra info stored as extinfo.
            JSONObject r = MiscRun.run(SEED, "[4711, 'rule-9']", "call", HELPER, "setTraceLog");
            JSONArray rows = r.getJSONObject("entities").getJSONArray(TraceOpLogService.ENTITY);
            assertEquals(1, rows.size());
            JSONObject row = rows.getJSONObject(0);
            assertEquals(4711, row.getLongValue("uniqueid"));
            assertEquals("ann", row.getString("username"));
            assertEquals("a1b2", row.getString("traceid"));
            assertEquals("rule-9", row.getString("extinfo"));
            // opdesc joins the form id, form name and operation with spaces. opKey and opMethod
            // are both "save" here, so this does not tell which one is used.
            assertEquals("epbs_form Form save", row.getString("opdesc"));
            // opdate is set also when the operation context gives a description
            assertEquals("2026-05-04 08:30", row.getString("opdate").substring(0, 16)); // the clock runs on from the seed's time
        } finally {
            OperationContext.set(null);
        }
    }

    @Test
    void pooledThreadSavesEachRequestUnderItsOwnContext() throws Exception {
        // The lineSeparator result is discarded; the run is made only so that SEED is in place for
        // the direct calls below.
        MiscRun.run(SEED, "[]", "call", "java.lang.System", "lineSeparator");
        // One thread serves both requests, so anything it keeps per thread from ann's request is
        // still there when bob's starts.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            for (String user : new String[] {"ann", "bob"}) {
                // get waits for each task before the next one is submitted and rethrows its
                // failure. The two requests therefore never overlap, and an error inside one fails
                // the test.
                pool.submit(() -> {
                    RequestContext ctx = new RequestContext();
                    ctx.setUserName(user);
                    ctx.setTraceId("t-" + user);
                    RequestContext.set(ctx);
                    // ann's log gets uniqueid 1 and bob's gets 2; the null is the extra info.
                    OlapTraceServiceHelper.setTraceLog("ann".equals(user) ? 1L : 2L, null);
                    OlapTraceLogCache.saveAndReset();
                }).get(10, TimeUnit.SECONDS);
            }
        } finally {
            pool.shutdown();
        }
        // Only bob's request used uniqueid 2, so exactly one row must match, and it must carry
        // bob's name and trace id rather than ann's.
        DynamicObjectCollection two = TraceOpLogService.getInstance().queryTraceOpLogByTraceid("2");
        assertEquals(1, two.size());
        assertEquals("bob", two.get(0).getString("username"));
        assertEquals("t-bob", two.get(0).getString("traceid"));
        assertNotNull(two.get(0).getDate("opdate"));
    }
}
