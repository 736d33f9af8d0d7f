/*
 * Feeds the algo engine from the platform database page by page and packs each page into one
 * serialized cell, so many rows travel as a single engine row. createIterator runs all the page
 * queries at once and keeps the serialized pages in memory before it returns the iterator.
 * getRowMeta reports the layout passed in, not one taken from the query.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;

/**
 * A table read page by page: the SQL's ${limit} and ${offset} take the batch size and the page's offset, and each
 * page becomes one row whose single DB_ROW column holds the page's rows (a Kryo List of column-to-value maps).
 * Reading stops after totalPage pages or at the first short page.
 */
public class DBStreamInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final String route;
    private final String sql;
    private final Object[] params;
    private final int totalPage;
    private final int batchSize;
    private final RowMeta rowMeta;

    public DBStreamInput(String route, String sql, Object[] params, int totalPage, int batchSize, RowMeta rowMeta) {
        this.route = route;
        this.sql = sql;
        this.params = params;
        this.totalPage = totalPage;
        this.batchSize = batchSize;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        List<Object[]> pages = new ArrayList<>();
        for (int page = 0; page < totalPage; page++) {
            // This is plain text replacement. Each page uses offset = page * batchSize, so a
            // batchSize of 500 gives offsets 0, 500 and 1000. The same params are bound on every
            // page.
            String pageSql = sql.replace("${limit}", String.valueOf(batchSize))
                    .replace("${offset}", String.valueOf(page * batchSize));
            List<Map<String, Object>> rows = new ArrayList<>(batchSize);
            // try-with-resources closes each page's DataSet before the next query runs.
            try (DataSet ds = DB.queryDataSet("DBStreamInput", new DBRoute(route), pageSql, params)) {
                RowMeta meta = ds.getRowMeta();
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // The keys are the query's own column names, taken from the result layout, not
                    // from rowMeta.
                    Map<String, Object> map = new HashMap<>(meta.getFieldCount() * 2);
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        map.put(meta.getFieldName(i), row.get(i));
                    }
                    rows.add(map);
                }
            }
            // An empty page adds nothing, so a table with no rows gives an empty iterator.
            if (!rows.isEmpty()) {
                pages.add(new Object[]{KryoUtil.serialize(rows)});
            }
            // A page shorter than batchSize is treated as the last one. A full final page still
            // costs one more query that comes back empty, unless totalPage is reached first.
            if (rows.size() < batchSize) {
                break;
            }
        }
        return pages.iterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
