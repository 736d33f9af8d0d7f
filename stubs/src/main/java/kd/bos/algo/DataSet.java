// Stand-in for the host's dataset: a one-pass stream of rows with a row layout.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.MemDataSet;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** Marker for listeners of a dataset. */
    interface Listener {
    }

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    RowMeta getRowMeta();

    @Override
    void close();

    boolean isEmpty();

    DataSet union(DataSet other);

    JoinDataSet join(DataSet right, JoinType joinType);

    DataSet copy();

    DataSet distinct();

    /**
     * In this stub any expression throws AlgoException, unlike the host's dataset, which evaluates
     * the expression and sets that field on each row.
     */
    default DataSet updateField(String field, String expr) {
        throw new AlgoException("Expressions are not supported by the in-memory dataset: " + expr);
    }

    /**
     * In this stub any filter expression throws AlgoException, unlike the host's dataset, which
     * evaluates it against each row and keeps the rows it holds for.
     */
    default DataSet where(String expr) {
        throw new AlgoException("Expressions are not supported by the in-memory dataset: " + expr);
    }

    default DataSet where(String expr, Map<String, Object> params) {
        return where(expr);
    }

    default DataSet where(FilterFunction func) {
        List<Row> rows = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            if (func.test(row)) {
                rows.add(row);
            }
        }
        return new MemDataSet(getRowMeta(), rows);
    }

    default JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    default JoinDataSet leftJoin(DataSet right, JoinHint hint) {
        return join(right, JoinType.LEFT);
    }

    default JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    default JoinDataSet rightJoin(DataSet right, JoinHint hint) {
        return join(right, JoinType.RIGHT);
    }

    default JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    default JoinDataSet fullJoin(DataSet right, JoinHint hint) {
        return join(right, JoinType.FULL);
    }

    /** Rows start (0-based) to start + length - 1. */
    default DataSet limit(int start, int length) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; hasNext() && i < start + length; i++) {
            Row row = next();
            if (i >= start) {
                rows.add(row);
            }
        }
        return new MemDataSet(getRowMeta(), rows);
    }
}
