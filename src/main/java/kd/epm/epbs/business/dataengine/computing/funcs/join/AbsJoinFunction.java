/*
 * Turns a pair of joined rows into one output row for the algo engine's join step. The constructor
 * fixes the output layout and works out, for each output field, its position in the left and right
 * layouts, so join only reads arrays for each row. join takes both values of each field, passes
 * them with the whole rows to the subclass's combine, and converts the result to the output
 * field's type. getResultRowMeta reports the same layout the positions were built against.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * Base of the join functions: each output field is looked up (alias, then name) on both sides, and the subclass
 * decides the value from the left and right values. An empty output layout means the left fields, then the right
 * fields the left lacks.
 */
public abstract class AbsJoinFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    protected final RowMeta leftMeta;
    protected final RowMeta rightMeta;
    protected final JoinExpress express;
    protected final RowMeta outMeta;
    protected final String jobName;
    protected final JoinType joinType;
    protected final int[] leftIdx;
    protected final int[] rightIdx;

    protected AbsJoinFunction(RowMeta leftMeta, RowMeta rightMeta, JoinExpress express, RowMeta outMeta,
                              String jobName, JoinType joinType) {
        this.leftMeta = leftMeta;
        this.rightMeta = rightMeta;
        this.express = express;
        // The positions below are built against this.outMeta, not the parameter, so they always
        // match the layout chosen here and the one getResultRowMeta returns.
        this.outMeta = outMeta == null || outMeta.getFieldCount() == 0 ? both(leftMeta, rightMeta) : outMeta;
        this.jobName = jobName;
        this.joinType = joinType;
        int n = this.outMeta.getFieldCount();
        leftIdx = new int[n];
        rightIdx = new int[n];
        for (int i = 0; i < n; i++) {
            // -1 marks a field that side lacks, and join then passes null for it. Example: output
            // field AMOUNT at position 3 on the left and absent on the right gives leftIdx 3 and
            // rightIdx -1.
            leftIdx[i] = index(leftMeta, this.outMeta.getField(i));
            rightIdx[i] = index(rightMeta, this.outMeta.getField(i));
        }
    }

    private static int index(RowMeta meta, Field f) {
        // Because the alias is tried first, a field whose alias matches one input column and whose
        // name matches another takes the alias column.
        int i = meta.getFieldIndex(f.getAlias(), false);
        return i >= 0 ? i : meta.getFieldIndex(f.getName(), false);
    }

    private static RowMeta both(RowMeta left, RowMeta right) {
        List<Field> fields = new ArrayList<>();
        for (Field f : left.getFields()) {
            fields.add(f);
        }
        for (Field f : right.getFields()) {
            // Only the name is checked, and only against the left layout. A right field sharing a
            // left name is not added, but the kept left field still gets a right position through
            // index(), so combine sees both values for it.
            if (left.getFieldIndex(f.getName(), false) < 0) {
                fields.add(f);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** The value of output field i from its left and right values (null for a missing side or field) and rows. */
    protected abstract Object combine(int i, Object left, Object right, RowX leftRow, RowX rightRow);

    @Override
    public RowX join(RowX left, RowX right) {
        int n = outMeta.getFieldCount();
        RowX row = new RowX(n);
        for (int i = 0; i < n; i++) {
            // A null row (an outer-join side with no match) and a missing field both give null,
            // and combine treats null as no value.
            Object l = left != null && leftIdx[i] >= 0 ? left.get(leftIdx[i]) : null;
            Object r = right != null && rightIdx[i] >= 0 ? right.get(rightIdx[i]) : null;
            // Conversion happens here, so combine may return any value the field's data type can
            // convert, such as a BigDecimal sum.
            row.set(i, outMeta.getDataType(i).convertValue(combine(i, l, r, left, right)));
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return outMeta;
    }
}
