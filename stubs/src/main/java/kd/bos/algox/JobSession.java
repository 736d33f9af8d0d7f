// Stand-in for the host's job session: inputs become job datasets, commit runs every output in memory,
// and the rows a DataSetOutput received are read back with readDataSet(id).
package kd.bos.algox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    private final String name;

    private final List<Object[]> outputs = new ArrayList<>();

    private final Map<String, MemDataSet> results = new HashMap<>();

    public JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A job dataset over a CustomizedInput or a DbInput, read when the session commits; rows take the layout's width. */
    public DataSetX fromInput(Input input) {
        if (input instanceof CustomizedInput) {
            CustomizedInput in = (CustomizedInput) input;
            return new DataSetX(this, in.getRowMeta(), () -> {
                int n = in.getRowMeta().getFieldCount();
                List<Object[]> rows = new ArrayList<>();
                try {
                    Iterator<Object[]> it = in.createIterator();
                    while (it.hasNext()) {
                        Object[] values = it.next();
                        rows.add(values.length == n ? values : Arrays.copyOf(values, n));
                    }
                } finally {
                    in.close();
                }
                return rows;
            });
        }
        if (input instanceof DbInput) {
            DbInput in = (DbInput) input;
            return new DataSetX(this, in.getRowMeta(), () -> readDb(in));
        }
        throw new AlgoException("Unsupported input: " + input);
    }

    /** Runs kd.bos.db.DB.queryDataSet(algoKey, new DBRoute(routeKey), sql, params); values take the input's types. */
    private static List<Object[]> readDb(DbInput in) {
        DataSet ds;
        try {
            Class<?> route = Class.forName("kd.bos.db.DBRoute");
            Method query = Class.forName("kd.bos.db.DB").getMethod("queryDataSet", String.class, route, String.class,
                    Object[].class);
            Object params = in.getParams() == null ? new Object[0] : in.getParams();
            ds = (DataSet) query.invoke(null, in.getAlgoKey(), route.getConstructor(String.class).newInstance(in.getRouteKey()),
                    in.getSql(), params);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new AlgoException("DbInput " + in.getAlgoKey() + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AlgoException("DbInput needs kd.bos.db.DB.queryDataSet(String, DBRoute, String, Object[]): " + e);
        }
        RowMeta meta = in.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        try (DataSet d = ds) {
            int n = Math.min(meta.getFieldCount(), d.getRowMeta().getFieldCount());
            while (d.hasNext()) {
                Row row = d.next();
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < n; i++) {
                    values[i] = row.get(i);
                }
                rows.add(RowFactory.convert(meta, values));
            }
        }
        return rows;
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputs.add(new Object[]{dataSet, output});
    }

    /** Runs the job: every output in the order given gets its dataset's rows. */
    public void commit() {
        for (Object[] entry : outputs) {
            DataSetX ds = (DataSetX) entry[0];
            Output out = (Output) entry[1];
            if (out instanceof DataSetOutput) {
                RowMeta meta = out.getRowMeta() == null ? ds.getRowMeta() : out.getRowMeta();
                List<Row> rows = new ArrayList<>();
                for (Object[] values : ds.rows()) {
                    rows.add(new PersistedArrayRow(meta, Arrays.copyOf(values, meta.getFieldCount())));
                }
                results.put(((DataSetOutput) out).getId(), new MemDataSet(meta, rows));
            } else if (out instanceof CustomizedOutput) {
                CustomizedOutput co = (CustomizedOutput) out;
                co.open();
                for (Object[] values : ds.rows()) {
                    co.write(values.clone());
                }
                co.close();
            } else {
                throw new AlgoException("Unsupported output: " + out);
            }
        }
    }

    /** The rows the DataSetOutput of that id received in commit. */
    public DataSet readDataSet(String id) {
        MemDataSet ds = results.get(id);
        if (ds == null) {
            throw new AlgoException("No dataset output " + id + " in job " + name + ".");
        }
        return ds.copy();
    }

    public void close() {
        outputs.clear();
        results.clear();
    }
}
