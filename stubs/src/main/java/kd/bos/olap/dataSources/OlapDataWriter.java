// Stand-in for the host's OLAP writer: each row holds the save command's measures, then its dimension members.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.server.OlapServer;

public class OlapDataWriter implements AutoCloseable {

    private final String cube;
    private final SaveCommandInfo info;

    OlapDataWriter(String cube, SaveCommandInfo info) {
        this.cube = cube;
        this.info = info;
    }

    /** Writes every measure of the row; a null value clears that cell. */
    public void setValues(Object[] values) {
        List<String> measures = info.getMeasures();
        List<String> dims = info.getDimensions();
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i < dims.size() && measures.size() + i < values.length; i++) {
            Object m = values[measures.size() + i];
            members.put(dims.get(i), m == null ? null : m.toString());
        }
        for (int i = 0; i < measures.size() && i < values.length; i++) {
            OlapServer.write(cube, info, members, measures.get(i), values[i]);
        }
    }

    /** Writes one cell given its members by dimension name (used by CellSet.Save). */
    public void write(Map<String, String> members, String measure, Object value) {
        OlapServer.write(cube, info, members, measure, value);
    }

    /** Rows are written as they are set, so there is nothing to flush. */
    public void flush() {
    }

    @Override
    public void close() {
    }
}
