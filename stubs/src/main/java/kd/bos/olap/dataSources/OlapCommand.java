// Stand-in for the host's OLAP command: runs a command on the in-memory server for the connection's cube.
package kd.bos.olap.dataSources;

import java.util.List;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.olap.server.OlapServer;

public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    /** The connection's cube, once the connection has reached its server. */
    private String cube() {
        OlapServer.reach(connection.getConnectionString());
        return OlapServer.cubeName(connection.getConnectionString());
    }

    private <T extends CommandInfo> T command(Class<T> type) {
        if (!type.isInstance(command)) {
            throw new IllegalArgumentException(type.getSimpleName() + " expected, got " + command);
        }
        return type.cast(command);
    }

    /** Dimension members come as text. */
    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        return ExecuteReader();
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo query = command(SelectCommandInfo.class);
        String cube = cube();
        if (query instanceof StandardDistinctSelectCommandInfo) {
            return new OlapDataReader(OlapServer.count((StandardDistinctSelectCommandInfo) query), 1);
        }
        if (query.getOffset() != null) {
            String[] session = new String[1];
            List<Object[]> page = OlapServer.page(cube, query, session);
            return new OlapDataReader(page, query.getMeasures().size() + query.getDimensions().size(), session[0]);
        }
        return new OlapDataReader(OlapServer.select(cube, query),
                query.getMeasures().size() + query.getDimensions().size());
    }

    /** Runs a metadata, compute or batch command. */
    public void executeNonQuery() {
        OlapServer.execute(cube(), command);
    }

    public void updateMetadata() {
        OlapServer.execute(cube(), command(MetadataCommandInfo.class));
    }

    public void executeCompute() {
        OlapServer.execute(cube(), command);
    }

    public PropertyBag executeFunction() {
        return OlapServer.function(cube(), command(FunctionCommandInfo.class));
    }

    public void executeRecovery() {
        cube();
        OlapServer.recover(command(RecoveryCommandInfo.class));
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(cube(), command(SaveCommandInfo.class));
    }
}
