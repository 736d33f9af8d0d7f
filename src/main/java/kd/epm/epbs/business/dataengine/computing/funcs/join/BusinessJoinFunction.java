/*
 * Join rule where the right side wins field by field and the left side fills the gaps; the base
 * class does the field lookup and the type conversion.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Business data over base data: each field takes the right value, or the left one where the right has none.
 */
public class BusinessJoinFunction extends AbsJoinFunction {

    private static final long serialVersionUID = 1L;

    public BusinessJoinFunction(RowMeta leftMeta, RowMeta rightMeta, JoinExpress express, RowMeta outMeta,
                                String jobName, JoinType joinType) {
        super(leftMeta, rightMeta, express, outMeta, jobName, joinType);
    }

    @Override
    protected Object combine(int i, Object left, Object right, RowX leftRow, RowX rightRow) {
        // Only null counts as missing, so an empty text or a zero on the right still overrides the
        // left value.
        return right != null ? right : left;
    }
}
