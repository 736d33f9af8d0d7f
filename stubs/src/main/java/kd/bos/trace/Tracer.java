// Stand-in for the host's tracer: spans are created but tracing is off.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }

    public static boolean isTracing() {
        return false;
    }
}
