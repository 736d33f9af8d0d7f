/*
 * Runs a SQL query on a database route and returns its rows as Object arrays. A UNION or UNION ALL
 * statement is split into parts. Each part is queried with its own slice of the positional
 * parameters, and the results are combined with DataSet.union. The combined data set is kept in a
 * field so that close() can release it.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInputUnion implements CustomizedInput {

    private static final long serialVersionUID = 8840381680504331757L;

    private RequestContext rc;
    private String         routeKey;
    private String         sql;
    private Object[]       params;
    private RowMeta        rowMeta;

    private DataSet dataSet = null;

    public DbInputUnion( String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        super();
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
        RequestContext r = RequestContext.get();
        if (r == null) {
            throw new AlgoException("RequestContext can't be null.");
        }
        // createIterator installs this copy before any query, so the queries run with the context
        // of the thread that built the input; that thread must have a context, or construction
        // fails.
        this.rc = RequestContext.copy(r);
    }

    public Iterator<Object[]> createIterator() {
        RequestContext.set(this.rc);

        int paramOffset = 0;
        for(String partSql : splitSql()) {
            // Each part takes the parameters of its own placeholders, in order.
            int placeholders = partSql.length() - partSql.replace("?", "").length();
            // Example: params [1,2,3] with parts "...x=?" and "...y=? and z=?" give [1], then
            // [2,3]. The Math.min clamps turn a shortage of params into a shorter or empty slice
            // instead of an exception.
            Object[] partParams = null == params ? null : Arrays.copyOfRange(params, Math.min(paramOffset, params.length), Math.min(paramOffset + placeholders, params.length));
            paramOffset += placeholders;
            DataSet tempDataSet = DB.queryDataSet("DbInputUnion_queryDataSet", new DBRoute(this.routeKey), partSql, partParams);
            if(dataSet == null) {
                dataSet = tempDataSet;
            }
            else {
                dataSet = dataSet.union(tempDataSet);
            }
        }
        // No data set exists only when splitSql produced no parts.
        if(dataSet == null) {
            return new ArrayList<Object[]>(0).iterator();
        }
        // Each row is copied into a fresh array sized by the combined data set's own field count.
        int columnCount = dataSet.getRowMeta().getFieldCount();
        DataSet finalDataSet = dataSet;
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return finalDataSet.hasNext();
            }
            @Override
            public Object[] next() {
                Row row = finalDataSet.next();
                Object[] arr = new Object[columnCount];
                for(int i = 0; i < columnCount; i ++)
                    arr[i] = row.get(i);
                return arr;
            }
        };
    }

    public void close() {
        if(this.dataSet != null) {
            this.dataSet.close();
            this.dataSet = null;
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    // splits a UNION / UNION ALL statement into its parts, which are queried separately and unioned
    protected String[] splitSql() {
        // Splitting happens only when the lowercased text contains union padded by single spaces.
        // The regex then consumes the surrounding whitespace and an optional ALL in any letter
        // case.
        if(sql.toLowerCase().contains(" union ")) {
            return sql.split("(?i)\\s+union\\s+(all\\s+)?");
        }
        return new String[]{sql};
    }

}
