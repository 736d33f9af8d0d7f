// Stand-in for the host's in-memory span trace.
package kd.bos.trace.tracer;

public class MemSpanTrace implements AutoCloseable {

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace();
    }

    @Override
    public void close() {
    }
}
