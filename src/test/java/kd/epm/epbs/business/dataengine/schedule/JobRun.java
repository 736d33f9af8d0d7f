/*
 * Turns a JSON job and an environment object into a DAG of job nodes, runs it, and collects every
 * dataset output as lists of row values. Environment entries become FuncEnv values, with the rows
 * entry turned into Row objects. A JOIN-type JobWrapper plants the job into a fresh DAGForest and
 * submits from the forest's top. The results are then gathered in the submit callback.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * A data-engine job run from host.Main ("call ...JobRun run job.json"): the input is [job, envs]; envs maps variable keys to values,
 * and "rows" (arrays, by position) become the ROW input's rows (cached datasets a mapping reads come from the
 * seed's "cachedDataSets"). The job runs as the module's callers run it; the result is each dataset output's rows
 * (values in output order, decimals without trailing zeros).
 */
public class JobRun {

    /**
     * Returns a map from output number to its rows, in the order the outputs map yields them; a
     * null envs runs the job with no variables.
     */
    public static Map<String, List<List<Object>>> run(JSONObject job, JSONObject envs) {
        List<FuncEnv> list = new ArrayList<>();
        if (envs != null) {
            for (Map.Entry<String, Object> e : envs.entrySet()) {
                if ("rows".equals(e.getKey())) {
                    List<Row> rows = new ArrayList<>();
                    for (Object r : (JSONArray) e.getValue()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (Object v : (JSONArray) r) {
                            // Columns are named c0, c1 and so on by position, because the map
                            // grows by one per value: a row [A1, 5] gives c0=A1 and c1=5.
                            values.put("c" + values.size(), v);
                        }
                        rows.add(DataSetRowUtil.createRow(values));
                    }
                    // All rows go into a single FuncEnv under ROW_INPUT_KEY rather than under the
                    // entry's own name.
                    list.add(new FuncEnv(FuncEnv.ROW_INPUT_KEY, rows, DataType.AnyType));
                } else {
                    list.add(new FuncEnv(e.getKey(), e.getValue(), DataType.AnyType));
                }
            }
        }
        JobWrapper wrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest forest = new DAGForest();
        // Planting fills the forest from the job text, so getTop below returns the planted graph's
        // top.
        wrapper.treePlanting(forest, job.toJSONString(), list.toArray(new FuncEnv[0]));
        Map<String, List<List<Object>>> result = new LinkedHashMap<>();
        // The callback gets the session and the outputs keyed by number; only DataSetOutput
        // entries are read, and other output kinds are left out of the result.
        wrapper.doSubmit(forest.getTop(), (session, outputs) -> {
            for (Map.Entry<String, Output> e : outputs.entrySet()) {
                if (e.getValue() instanceof DataSetOutput) {
                    List<List<Object>> rows = new ArrayList<>();
                    try (DataSet ds = session.readDataSet(((DataSetOutput) e.getValue()).getId())) {
                        for (Row row : ds) {
                            List<Object> values = new ArrayList<>();
                            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                                Object v = row.get(i);
                                // BigDecimal values become plain strings without trailing zeros,
                                // so 100.50 gives "100.5" and 1E+2 gives "100"; other values are
                                // kept as they are.
                                values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                            }
                            rows.add(values);
                        }
                    }
                    // Sorting by string form makes the result independent of the order the engine
                    // emits rows; the order is textual, so [A10] sorts before [A2].
                    rows.sort((a, b) -> a.toString().compareTo(b.toString()));
                    result.put(e.getKey(), rows);
                }
            }
        });
        return result;
    }
}
