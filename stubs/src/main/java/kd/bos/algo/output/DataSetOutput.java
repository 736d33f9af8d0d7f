// Stand-in for the host's dataset job output: the job keeps its rows, JobSession.readDataSet(getId()) reads them.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
