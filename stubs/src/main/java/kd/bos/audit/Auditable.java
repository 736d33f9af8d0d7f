// Stand-in for the host's audit record of one call.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    @Override
    void close();
}
