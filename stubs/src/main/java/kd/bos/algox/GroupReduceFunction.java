// Stand-in for the host's job group-reduce step: the rows of one group in, rows of the result layout collected.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
