// Stand-in for the host's pending job join: key pairs by on(), then a join function or a field selection.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.Joins;

public class JoinDataSetX extends DataSetX {

    private final DataSetX left;

    private final DataSetX right;

    private final JoinType joinType;

    private final List<String> leftKeys = new ArrayList<>();

    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType) {
        super(left.session, both(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    private static RowMeta both(RowMeta left, RowMeta right) {
        Field[] fields = Arrays.copyOf(left.getFields(), left.getFieldCount() + right.getFieldCount());
        System.arraycopy(right.getFields(), 0, fields, left.getFieldCount(), right.getFieldCount());
        return new RowMeta(fields);
    }

    /** Used as a dataset itself: the left fields then the right fields, nulls for a side with no match. */
    @Override
    List<Object[]> produce() {
        int n = left.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Object[][] pair : pairs()) {
            Object[] values = new Object[getRowMeta().getFieldCount()];
            if (pair[0] != null) {
                System.arraycopy(pair[0], 0, values, 0, n);
            }
            if (pair[1] != null) {
                System.arraycopy(pair[1], 0, values, n, values.length - n);
            }
            out.add(values);
        }
        return out;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    /** Adds one key pair; rows match when every pair is equal. */
    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    private List<Object[][]> pairs() {
        return Joins.join(left.rows(), Joins.indexes(left.getRowMeta(), leftKeys.toArray(new String[0])),
                right.rows(), Joins.indexes(right.getRowMeta(), rightKeys.toArray(new String[0])), joinType);
    }

    public DataSetX withFunc(JoinFunction func) {
        return new DataSetX(left.session, func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[][] pair : pairs()) {
                RowX l = pair[0] == null ? null : new RowX(pair[0].clone());
                RowX r = pair[1] == null ? null : new RowX(pair[1].clone());
                DataSetX.add(out, func.join(l, r), func.getResultRowMeta());
            }
            return out;
        });
    }

    /**
     * The joined rows with the fields "name" or "name AS alias", each looked up on the left, then on the right.
     * A field both sides have takes the right value when the row has no left match.
     */
    public DataSetX select(String... fields) {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] li = new int[fields.length];
        int[] ri = new int[fields.length];
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] na = Joins.nameAndAlias(fields[i]);
            li[i] = lm.getFieldIndex(na[0], false);
            ri[i] = rm.getFieldIndex(na[0], li[i] < 0);
            out[i] = li[i] >= 0 ? Joins.renamed(lm, li[i], na[1]) : Joins.renamed(rm, ri[i], na[1]);
        }
        RowMeta meta = new RowMeta(out);
        return new DataSetX(left.session, meta, () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Object[][] pair : pairs()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    if (pair[0] != null && li[i] >= 0) {
                        values[i] = pair[0][li[i]];
                    } else if (pair[1] != null && ri[i] >= 0) {
                        values[i] = pair[1][ri[i]];
                    }
                }
                rows.add(values);
            }
            return rows;
        });
    }
}
