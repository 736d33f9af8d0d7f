// Stand-in for the host's dataset implementations: rows held in memory, read once through hasNext/next.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;

    private final List<Row> rows;

    private InnerRowIterator iterator;

    public MemDataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    private InnerRowIterator cursor() {
        if (iterator == null) {
            iterator = new InnerRowIterator(rows.iterator());
        }
        return iterator;
    }

    @Override
    public boolean hasNext() {
        return cursor().hasNext();
    }

    @Override
    public Row next() {
        return cursor().next();
    }

    @Override
    public Iterator<Row> iterator() {
        return cursor();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void close() {
        iterator = new InnerRowIterator(rows.subList(0, 0).iterator());
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The rows of both, the other's laid out by this layout's field positions. */
    @Override
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        for (Object[] values : values(other)) {
            all.add(new PersistedArrayRow(rowMeta, Arrays.copyOf(values, rowMeta.getFieldCount())));
        }
        return new MemDataSet(rowMeta, all);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new MemJoin(right, joinType);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, rows);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Row> unique = new LinkedHashMap<>();
        for (Object[] values : values(this)) {
            unique.putIfAbsent(Arrays.asList(values), new PersistedArrayRow(rowMeta, values));
        }
        return new MemDataSet(rowMeta, new ArrayList<>(unique.values()));
    }

    /** The values of every row a dataset still has, by field position. */
    static List<Object[]> values(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> list = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            list.add(values);
        }
        return list;
    }

    private final class MemJoin implements JoinDataSet {

        private final DataSet right;

        private final JoinType type;

        private final List<String> leftKeys = new ArrayList<>();

        private final List<String> rightKeys = new ArrayList<>();

        MemJoin(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKeys.add(leftField);
            rightKeys.add(rightField);
            return this;
        }

        @Override
        public DataSet select(String[] leftFields, String[] rightFields) {
            RowMeta rightMeta = right.getRowMeta();
            int[] li = new int[leftFields.length];
            int[] ri = new int[rightFields.length];
            Field[] fields = new Field[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                String[] na = Joins.nameAndAlias(leftFields[i]);
                li[i] = rowMeta.getFieldIndex(na[0], true);
                fields[i] = Joins.renamed(rowMeta, li[i], na[1]);
            }
            for (int i = 0; i < ri.length; i++) {
                String[] na = Joins.nameAndAlias(rightFields[i]);
                ri[i] = rightMeta.getFieldIndex(na[0], true);
                fields[li.length + i] = Joins.renamed(rightMeta, ri[i], na[1]);
            }
            RowMeta meta = new RowMeta(fields);
            List<Row> out = new ArrayList<>();
            for (Object[][] pair : Joins.join(values(MemDataSet.this), Joins.indexes(rowMeta, leftKeys.toArray(new String[0])),
                    values(right), Joins.indexes(rightMeta, rightKeys.toArray(new String[0])), type)) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < li.length && pair[0] != null; i++) {
                    values[i] = pair[0][li[i]];
                }
                for (int i = 0; i < ri.length && pair[1] != null; i++) {
                    values[li.length + i] = pair[1][ri[i]];
                }
                out.add(new PersistedArrayRow(meta, values));
            }
            return new MemDataSet(meta, out);
        }
    }
}
