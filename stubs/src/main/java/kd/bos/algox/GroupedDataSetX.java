// Stand-in for the host's grouped job dataset: rows grouped by key fields, each group reduced by a function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.Joins;

public class GroupedDataSetX {

    private final DataSetX source;

    private final String[] fields;

    GroupedDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** Groups in order of first appearance; rows in a group keep their order; equal nulls group together. */
    public DataSetX reduceGroup(GroupReduceFunction func) {
        return new DataSetX(source.session, func.getResultRowMeta(), () -> {
            int[] keys = Joins.indexes(source.getRowMeta(), fields);
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : Joins.group(source.rows(), keys).values()) {
                List<RowX> rows = new ArrayList<>(group.size());
                for (Object[] values : group) {
                    rows.add(new RowX(values.clone()));
                }
                func.reduce(rows, row -> DataSetX.add(out, row, func.getResultRowMeta()));
            }
            return out;
        });
    }
}
