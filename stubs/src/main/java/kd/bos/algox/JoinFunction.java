// Stand-in for the host's job join step: a matched pair in, one row of the result layout out (null drops it).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** In outer joins the side with no match is null. */
    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
