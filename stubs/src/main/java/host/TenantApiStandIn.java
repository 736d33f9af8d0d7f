// Host stand-in for another tenant's open API server: POST /kapi/app/epbs/<class>?accountId=<its account> runs
// that API class's execute(request) here, on the same stand-in host, and answers its result. A seed gives
// {"port": p, "accountId": "..."}; another account id is refused.
package host;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

final class TenantApiStandIn extends HttpStandIn {

    private static final String BASE = "/kapi/app/epbs/";
    private String accountId;
    private final Map<String, Integer> calls = new LinkedHashMap<>();

    @Override
    protected void reset(JSONObject seed) {
        accountId = seed.getString("accountId");
        calls.clear();
    }

    @Override
    protected Object dump() {
        return new JSONObject(true).fluentPut("accountId", accountId).fluentPut("calls", calls);
    }

    @Override
    protected String answer(String method, String path, Map<String, String> query, JSONObject body) {
        if (!path.startsWith(BASE)) {
            throw new IllegalArgumentException("unknown path " + path);
        }
        if (accountId == null || !accountId.equals(query.get("accountId"))) {
            throw new IllegalArgumentException("unknown account: " + query.get("accountId"));
        }
        String cls = path.substring(BASE.length());
        calls.merge(cls, 1, Integer::sum);
        try {
            Class<?> type = Class.forName(cls);
            for (Method m : type.getMethods()) {
                if ("execute".equals(m.getName()) && m.getParameterCount() == 1) {
                    Object request = JSON.toJavaObject(body, m.getParameterTypes()[0]);
                    return JSON.toJSONString(m.invoke(type.getConstructor().newInstance(), request));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run " + cls + ": " + e);
        }
        throw new IllegalArgumentException("no API " + cls);
    }
}
