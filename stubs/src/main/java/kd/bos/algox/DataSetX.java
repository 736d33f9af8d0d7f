// Stand-in for the host's job dataset: steps are recorded and run in memory when the session commits.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {

    final JobSession session;

    private final RowMeta rowMeta;

    private final Supplier<List<Object[]>> producer;

    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> producer) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.producer = producer;
    }

    /** The rows, computed once; functions get copies, so they may change the rows they are given. */
    List<Object[]> rows() {
        if (rows == null) {
            rows = produce();
        }
        return rows;
    }

    List<Object[]> produce() {
        return producer.get();
    }

    static void add(List<Object[]> out, RowX row, RowMeta meta) {
        if (row != null) {
            Object[] v = row.values();
            out.add(v.length == meta.getFieldCount() ? v : Arrays.copyOf(v, meta.getFieldCount()));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX map(MapFunction func) {
        return new DataSetX(session, func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] values : rows()) {
                add(out, func.map(new RowX(values.clone())), func.getResultRowMeta());
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction func) {
        return new DataSetX(session, func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] values : rows()) {
                func.flatMap(new RowX(values.clone()), row -> add(out, row, func.getResultRowMeta()));
            }
            return out;
        });
    }

    public DataSetX filter(FilterFunction func) {
        return new DataSetX(session, rowMeta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] values : rows()) {
                if (func.test(new RowX(values.clone()))) {
                    out.add(values);
                }
            }
            return out;
        });
    }

    /** The rows of this and the others, laid out by this layout's field positions. */
    public DataSetX union(DataSetX... others) {
        return new DataSetX(session, rowMeta, () -> {
            List<Object[]> out = new ArrayList<>(rows());
            for (DataSetX other : others) {
                for (Object[] values : other.rows()) {
                    out.add(Arrays.copyOf(values, rowMeta.getFieldCount()));
                }
            }
            return out;
        });
    }

    public GroupedDataSetX groupBy(String... fields) {
        return new GroupedDataSetX(this, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.LEFT);
    }

    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.RIGHT);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinType.FULL);
    }

    /** Sends the rows to the output when the session commits. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
