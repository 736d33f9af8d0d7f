// Stand-in for the host's stored array row.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values);
    }
}
