// Stand-in for the host's OLAP batch command: levels run one after another.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BatchCommandInfo extends CommandInfo {

    private final List<Level> levels = new ArrayList<>();

    public void addLevel(Level level) {
        levels.add(level);
    }

    public List<Level> getLevels() {
        return levels;
    }
}
