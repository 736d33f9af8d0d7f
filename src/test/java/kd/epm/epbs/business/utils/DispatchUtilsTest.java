/*
 * Calls DispatchUtils by class name with a service name, a method and arguments, and tells which
 * echo class answered from the prefix of the returned text. CalcNodeEcho also puts the calling
 * user into the static queue ASYNC, so the async case can be checked from the test thread. An emr
 * call routed to the calc node must not find an epic service there, and the error names the
 * missing registration.
 */
package kd.epm.epbs.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.MiscRun;

/**
 * Calls to emr services go to its calc node when that is deployed (here it is), or straight to emr;
 * epic calls go to epic (and only there); an async call runs on the pool under the caller's user.
 */
class DispatchUtilsTest {

    /**
     * Static so that the pool thread running CalcNodeEcho and the test thread see the same queue.
     */
    static final BlockingQueue<String> ASYNC = new LinkedBlockingQueue<>();

    /** Stand-ins of the other apps' service, as the service registry of the test class path names them. */
    public static class EmrEcho {
        public String echo(String text, Integer n) {
            return "emr:" + text + ":" + n;
        }
    }

    public static class CalcNodeEcho {
        public String echo(String text, Integer n) {
            // Records the user from the RequestContext of whichever thread runs the call. For the
            // async call, that shows which user the pool thread ran as.
            ASYNC.add("calc:" + text + ":" + RequestContext.get().getUserName());
            return "calc:" + text + ":" + n;
        }
    }

    public static class EpicEcho {
        public String echo(String text, Integer n) {
            return "epic:" + text + ":" + n;
        }
    }

    static final String UTILS = "kd.epm.epbs.business.utils.DispatchUtils";

    @Test
    void routes() throws Exception {
        // The calc prefix shows that invokeEmrService went to the calc node.
        assertEquals("calc:a:2", MiscRun.run(null, "['EmrEchoService', 'echo', ['a', 2]]", "call", UTILS, "invokeEmrService")
                .getString("result"));
        // The WithoutCalcNode variant reaches the emr echo directly.
        assertEquals("emr:b:3", MiscRun.run(null, "['EmrEchoService', 'echo', ['b', 3]]", "call", UTILS,
                "invokeEmrServiceWithoutCalcNode").getString("result"));
        assertEquals("epic:c:4", MiscRun.run(null, "['EpicEchoService', 'echo', ['c', 4]]", "call", UTILS, "invokeEpicService")
                .getString("result"));
        // the calc node serves no epic service: epic's own registration does not answer for it
        assertEquals("no service registered for emr_calcnode.EpicEchoService in host-services.properties", MiscRun.run(null,
                "['EpicEchoService', 'echo', ['c', 4]]", "call", UTILS, "invokeEmrService").getJSONObject("error").getString("message"));
        // The earlier synchronous calc call also queued an entry, so the queue is emptied first
        // and the poll sees only the async call.
        ASYNC.clear();
        MiscRun.run("{'context': {'userName': 'zoe'}}", "['EmrEchoService', 'echo', ['d', 5]]", "call", UTILS, "invokeEmrServiceAsync");
        // Waits up to ten seconds for the pool thread; if nothing arrives, poll returns null and
        // the equality fails.
        assertEquals("calc:d:zoe", ASYNC.poll(10, TimeUnit.SECONDS));
    }
}
