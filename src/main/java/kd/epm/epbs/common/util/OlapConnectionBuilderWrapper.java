/*
 * Assembles the semicolon-separated connection text from the cube, the model id as the database,
 * and the datasource's server settings.
 */
package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.ds.DatasourceModel;

/**
 * Builds OLAP connection strings for a cube of a model on a datasource.
 */
public class OlapConnectionBuilderWrapper {

    private final String cube;
    /**
     * Stays 0 until setModelId is called, and goes into the database part.
     */
    private long modelId;

    public OlapConnectionBuilderWrapper(String cube) {
        this.cube = cube;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** A connection to the cube. */
    public OlapConnection getOlapConnection(DatasourceModel datasource) {
        // E.g. cube "C", model 7 and no datasource give "cube=C;database=7".
        return new OlapConnection("cube=" + cube + ";database=" + modelId + server(datasource));
    }

    /** A connection to the server itself, for questions about its cubes. */
    public OlapConnection getEmptyOlapConnection(DatasourceModel datasource) {
        // server returns text that starts with ";", which is stripped here so the text begins
        // "server="; without a datasource connect value the text is empty.
        return new OlapConnection(server(datasource).replaceFirst("^;", ""));
    }

    private static String server(DatasourceModel datasource) {
        if (datasource == null || datasource.getDataConnect() == null) {
            return "";
        }
        return ";server=" + datasource.getDataConnect() + ";user=" + datasource.getUsername() + ";password=" + datasource.getPassword();
    }
}
