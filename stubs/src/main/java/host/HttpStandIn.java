// Host stand-in: the base of the small HTTP servers on localhost that stand in for outside servers the module
// calls (index agent, search server). One server per port lives for the whole JVM; its data is cleared per run.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

public abstract class HttpStandIn {

    private static final Map<Integer, HttpStandIn> RUNNING = new ConcurrentHashMap<>();

    /**
     * Starts (or clears, when already running) the stand-ins a seed names: {"agent": port, "search": port or
     * {"port": p, "indices": {name: [docs]}}, "tenant": {"port": p, "accountId": a}}.
     */
    public static void start(JSONObject servers) {
        for (String kind : servers.keySet()) {
            Object spec = servers.get(kind);
            JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("port", spec);
            int port = s.getIntValue("port");
            HttpStandIn server = RUNNING.computeIfAbsent(port, p -> create(kind, p));
            server.reset(s);
        }
    }

    private static HttpStandIn create(String kind, int port) {
        HttpStandIn s;
        if ("agent".equals(kind)) {
            s = new IndexAgentStandIn();
        } else if ("search".equals(kind)) {
            s = new SearchStandIn();
        } else if ("tenant".equals(kind)) {
            s = new TenantApiStandIn();
        } else {
            throw new IllegalArgumentException("unknown server stand-in: " + kind);
        }
        // Started from a daemon thread, so the server's threads are daemons too and do not keep the JVM alive.
        IOException[] failed = new IOException[1];
        Thread starter = new Thread(() -> {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                http.createContext("/", s::serve);
                http.start();
            } catch (IOException e) {
                failed[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null) {
            throw new IllegalStateException("cannot listen on port " + port, failed[0]);
        }
        return s;
    }

    /** What every running stand-in holds, by port, for a runner to print; empty when none runs. */
    public static Map<String, Object> dumpAll() {
        Map<String, Object> out = new java.util.TreeMap<>();
        RUNNING.forEach((port, s) -> out.put(String.valueOf(port), s.dump()));
        return out;
    }

    protected abstract Object dump();

    /** Clears the data and loads what the seed gives. */
    protected abstract void reset(JSONObject seed);

    /** Answers a request: the JSON text to send back; an IllegalArgumentException gives status 400. */
    protected abstract String answer(String method, String path, Map<String, String> query, JSONObject body);

    private synchronized void serve(HttpExchange ex) throws IOException {
        String text;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            String raw = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            JSONObject body = raw.trim().isEmpty() ? new JSONObject() : JSON.parseObject(raw, Feature.OrderedField);
            Map<String, String> query = new ConcurrentHashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            text = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body);
        } catch (IllegalArgumentException e) {
            status = 400;
            text = new JSONObject().fluentPut("code", 400).fluentPut("message", e.getMessage()).toJSONString();
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    protected static String ok(Object data) {
        return new JSONObject(true).fluentPut("code", 200).fluentPut("message", "success").fluentPut("data", data)
                .toJSONString();
    }
}
