// Stand-in for the host's transaction handle: the stand-in database has no transaction to mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
