/*
 * Prepares new rows to be written against stored ones. Each output row keeps the left values
 * except for the key and the marker field, and those two depend on whether a stored row matched.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * New rows (left) against stored rows (right): the left values are kept; a row with a stored match takes the
 * stored key (pk) and the marker F_SYS_PKV "N" (update), a row without one "Y" (insert). Stored rows that no new
 * row matches are dropped.
 */
public class UpsertJoinFunction extends AbsJoinFunction {

    private static final long serialVersionUID = 1L;

    private static final String SYS_PKV = "F_SYS_PKV";

    public UpsertJoinFunction(RowMeta leftMeta, RowMeta rightMeta, JoinExpress express, RowMeta outMeta,
                              String jobName, JoinType joinType) {
        super(leftMeta, rightMeta, express, outMeta, jobName, joinType);
    }

    @Override
    public RowX join(RowX left, RowX right) {
        // Returning null for a row with no left side means right-only outer-join results never
        // reach combine or the output.
        return left == null ? null : super.join(left, right);
    }

    @Override
    protected Object combine(int i, Object left, Object right, RowX leftRow, RowX rightRow) {
        String name = outMeta.getFieldName(i);
        if (SYS_PKV.equalsIgnoreCase(name)) {
            // The marker depends on whether a right row exists, not on any field value, so a match
            // whose fields are all null still counts as an update.
            return rightRow == null ? "Y" : "N";
        }
        // The key is taken from the stored row only when that row exists and the right layout has
        // the field. Otherwise the left key is kept, so an unmatched row keeps its own pk value.
        if (rightRow != null && name.equalsIgnoreCase(express.getPk()) && rightIdx[i] >= 0) {
            return right;
        }
        return left;
    }
}
