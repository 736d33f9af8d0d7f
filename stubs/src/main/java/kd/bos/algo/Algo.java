// Stand-in for the host's dataset engine entry: builders of in-memory datasets and the cached datasets by id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;

public class Algo {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    /** The cached dataset of that id, or null when none was cached under it. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder() {
            private final List<Row> rows = new ArrayList<>();

            @Override
            public DataSetBuilder append(Row row) {
                if (row instanceof AbstractRow) {
                    rows.add(row);
                } else {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    rows.add(new PersistedArrayRow(rowMeta, values));
                }
                return this;
            }

            @Override
            public DataSetBuilder append(Object[] values) {
                rows.add(new PersistedArrayRow(rowMeta, values));
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, new ArrayList<>(rows));
            }
        };
    }
}
