// Stand-in for the host's OLAP backup source that names a file on this machine.
package kd.bos.olap.backup;

public class DirectFile {

    private final String path;

    public DirectFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
