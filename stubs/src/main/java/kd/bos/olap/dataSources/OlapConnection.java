// Stand-in for the host's OLAP connection; the connection string names the cube ("cube=X;database=Y" or just "X") and the server ("server=URL"; none: the platform's own).
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {

    private final String connectionString;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }

    /** Opening an open connection does nothing. */
    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }
}
