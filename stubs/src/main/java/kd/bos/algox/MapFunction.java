// Stand-in for the host's job map step: one row in, one row of the result layout out (null drops the row).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
