// Stand-in for the host's trace span: tags kept in memory until closed.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    public TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
