// Stand-in for the host's cached dataset: rows kept under an id, readable again and again (Algo.getCacheDataSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.PersistedArrayRow;

public class CachedDataSet {

    private final String cacheId;

    private final RowMeta rowMeta;

    private final List<Row> rows;

    private CachedDataSet(String cacheId, RowMeta rowMeta, List<Row> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to length rows from start (0-based). */
    public List<Row> getList(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(length, 0))));
    }

    /** Drops the cache of this id. */
    public void close() {
        Algo.CACHE.remove(cacheId, this);
    }

    /** Collects rows and caches them under the id, replacing what was cached there. */
    public static class Builder {

        private final String cacheId;

        private final RowMeta rowMeta;

        private final List<Row> rows = new ArrayList<>();

        public Builder(String cacheId, RowMeta rowMeta) {
            this.cacheId = cacheId;
            this.rowMeta = rowMeta;
        }

        public Builder append(Object[] values) {
            rows.add(new PersistedArrayRow(rowMeta, values));
            return this;
        }

        public CachedDataSet build() {
            CachedDataSet cached = new CachedDataSet(cacheId, rowMeta, rows);
            Algo.CACHE.put(cacheId, cached);
            return cached;
        }
    }
}
