// Stand-in for the host's OLAP batch level: commands run in order.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class Level {

    private final List<CommandInfo> commands = new ArrayList<>();

    public void addCommand(CommandInfo command) {
        commands.add(command);
    }

    public List<CommandInfo> getCommands() {
        return commands;
    }
}
