/*
 * Join rule where the left side wins field by field and the right side fills the gaps, the mirror
 * of BusinessJoinFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Merges both sides: each field takes the left value, or the right one where the left has none.
 */
public class MergeJoinFunction extends AbsJoinFunction {

    private static final long serialVersionUID = 1L;

    public MergeJoinFunction(RowMeta leftMeta, RowMeta rightMeta, JoinExpress express, RowMeta outMeta,
                             String jobName, JoinType joinType) {
        super(leftMeta, rightMeta, express, outMeta, jobName, joinType);
    }

    @Override
    protected Object combine(int i, Object left, Object right, RowX leftRow, RowX rightRow) {
        // Null is the only gap, so a left zero or empty text is kept even when the right has a
        // value; when both are null the field stays null.
        return left != null ? left : right;
    }
}
