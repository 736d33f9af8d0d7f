/*
 * Join rule that adds the numbers of a field both sides carry and otherwise keeps the left value,
 * or the right one when the left is null.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.common.util.D;

/**
 * Puts both sides together: a numeric field both sides have is the sum of the two values; any other field takes
 * the value of the side that has it (left first).
 */
public class PlusJoinFunction extends AbsJoinFunction {

    private static final long serialVersionUID = 1L;

    public PlusJoinFunction(RowMeta leftMeta, RowMeta rightMeta, JoinExpress express, RowMeta outMeta,
                            String jobName, JoinType joinType) {
        super(leftMeta, rightMeta, express, outMeta, jobName, joinType);
    }

    @Override
    protected Object combine(int i, Object left, Object right, RowX leftRow, RowX rightRow) {
        // Both values must already be Numbers. If one side is null, or holds a number as text, no
        // sum is taken and the left-first fallback applies; for example left 5 and right null give
        // 5.
        if (left instanceof Number && right instanceof Number) {
            // The sum is a BigDecimal, and the base class then converts it to the output field's
            // type.
            return D.n(left).add(D.n(right));
        }
        return left != null ? left : right;
    }
}
