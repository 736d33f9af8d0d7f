package kd.epm.epbs.business.dataengine.schedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.output.DataSetOutput;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * C2 from host.Main ("call ...JobRun run job.json"): the input is [job, envs]; envs maps variable keys to values,
 * "caches" maps cache ids to rows (cached datasets a mapping reads), and "rows" (arrays, by position) become the
 * ROW input's rows. The job runs as the module's callers run it; the result is each dataset output's rows
 * (values in output order, decimals without trailing zeros).
 */
public class JobRun {

    public static Map<String, List<List<Object>>> run(JSONObject job, JSONObject envs) {
        List<FuncEnv> list = new ArrayList<>();
        if (envs != null) {
            for (Map.Entry<String, Object> e : envs.entrySet()) {
                if ("caches".equals(e.getKey())) {
                    for (Map.Entry<String, Object> c : ((JSONObject) e.getValue()).entrySet()) {
                        CachedDataSet.Builder builder = null;
                        for (Object r : (JSONArray) c.getValue()) {
                            PersistedArrayRow row = DataSetRowUtil.createRow(new LinkedHashMap<>((JSONObject) r));
                            builder = builder != null ? builder : new CachedDataSet.Builder(c.getKey(), row.getRowMeta());
                            builder.append(((JSONObject) r).values().toArray());
                        }
                        builder.build();
                    }
                } else if ("rows".equals(e.getKey())) {
                    List<Row> rows = new ArrayList<>();
                    for (Object r : (JSONArray) e.getValue()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (Object v : (JSONArray) r) {
                            values.put("c" + values.size(), v);
                        }
                        rows.add(DataSetRowUtil.createRow(values));
                    }
                    list.add(new FuncEnv(FuncEnv.ROW_INPUT_KEY, rows, DataType.AnyType));
                } else {
                    list.add(new FuncEnv(e.getKey(), e.getValue(), DataType.AnyType));
                }
            }
        }
        JobWrapper wrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest forest = new DAGForest();
        wrapper.treePlanting(forest, job.toJSONString(), list.toArray(new FuncEnv[0]));
        Map<String, List<List<Object>>> result = new LinkedHashMap<>();
        wrapper.doSubmit(forest.getTop(), (session, outputs) -> {
            for (Map.Entry<String, Output> e : outputs.entrySet()) {
                if (e.getValue() instanceof DataSetOutput) {
                    List<List<Object>> rows = new ArrayList<>();
                    try (DataSet ds = session.readDataSet(((DataSetOutput) e.getValue()).getId())) {
                        for (Row row : ds) {
                            List<Object> values = new ArrayList<>();
                            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                                Object v = row.get(i);
                                values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                            }
                            rows.add(values);
                        }
                    }
                    rows.sort((a, b) -> a.toString().compareTo(b.toString()));
                    result.put(e.getKey(), rows);
                }
            }
        });
        return result;
    }

    /** Stand-in of another app's cube service an OLAP input calls: the cells of a cube by dimensions and measures. */
    public static class CubeQuery {
        public MDResultSet query(String params) {
            JSONObject p = JSON.parseObject(params);
            SQLBuilder sql = new SQLBuilder(p.getString("cube"));
            sql.setModelId(p.getLongValue("modelId"));
            sql.addSelectField(p.getJSONArray("dims").toArray(new String[0]));
            sql.addMeasures(p.getJSONArray("measures").toArray(new String[0]));
            return OlapServiceHelper.queryData(sql);
        }
    }

    /** Stand-in of the data platform's stream query an MDD_STREAM input reads: a session over the cube's cells, read in pages. */
    public static class MddQuery {
        private final Map<Long, List<Map<String, Object>>> sessions = new HashMap<>();

        public Long connect(String catalog, Long modelId, MDDQueryParam cfg) {
            SQLBuilder sql = new SQLBuilder(catalog);
            sql.setModelId(modelId);
            sql.addSelectField(cfg.getDims().toArray(new String[0]));
            sql.addMeasures(cfg.getMeasures().toArray(new String[0]));
            cfg.getFilters().forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                cfg.getDims().forEach(d -> row.put(d, rs.getString(d)));
                cfg.getMeasures().forEach(m -> row.put(m, rs.getBigDecimal(m)));
                rows.add(row);
            }
            sessions.put(sessions.size() + 1L, rows);
            return (long) sessions.size();
        }

        public EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize) {
            List<Map<String, Object>> rows = sessions.get(session);
            MDDStreamData data = new MDDStreamData();
            data.setRows(new ArrayList<>(rows.subList(0, Math.min(batchSize, rows.size()))));
            rows.subList(0, data.getRows().size()).clear();
            data.setHasNext(!rows.isEmpty());
            EPDMDataResponse<MDDStreamData> response = new EPDMDataResponse<>(200, "OK");
            response.setData(data);
            return response;
        }

        public void close(Long session) {
            sessions.remove(session);
        }
    }
}
