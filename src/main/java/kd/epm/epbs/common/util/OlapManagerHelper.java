/*
 * Builds connections to a model's cube through its cached datasource, and probes whether a
 * datasource's server answers.
 */
package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;

public class OlapManagerHelper {

    private OlapManagerHelper() {
    }

    /** A (not yet open) connection to the cube of a model, through the model's datasource. */
    public static OlapConnection getOlapConnection(String cube, long modelId) {
        OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper(cube);
        wrapper.setModelId(modelId);
        // Opening and closing the returned connection fall to the caller.
        return wrapper.getOlapConnection(DataConnectCacheUtil.getDataSourceCache(cube, modelId));
    }

    /** Whether the datasource's server answers. */
    public static boolean testIsOnline(DatasourceModel datasource) {
        // The cube is not needed because the empty connection uses only the server part;
        // try-with-resources closes the connection on every path.
        try (OlapConnection conn = new OlapConnectionBuilderWrapper(null).getEmptyOlapConnection(datasource)) {
            conn.Open();
            // Online means getServerInfo ran and its result holds a non-null "version"; any
            // RuntimeException from Open or from the command counts as offline.
            return new OlapCommand(conn, new FunctionCommandInfo("getServerInfo")).executeFunction().get("version") != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
