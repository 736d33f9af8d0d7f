// Stand-in for the host's OLAP restore command: loads a cube under a name from a backup file.
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class RecoveryCommandInfo extends CommandInfo {

    private final String cubeName;
    private final DirectFile file;

    public RecoveryCommandInfo(String cubeName, DirectFile file) {
        this.cubeName = cubeName;
        this.file = file;
    }

    public String getCubeName() {
        return cubeName;
    }

    public DirectFile getFile() {
        return file;
    }
}
