// Stand-in for the compute platform's (epdm) remote "ComputeService": runs a rule's compute jobs on data-model tables.
package kd.epm.epdm.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.greenpineyu.fel.FelEngine;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComputeServiceStandIn {

    /** A data-model column: C(model@&lt;data model id&gt;,&lt;column&gt;). */
    private static final Pattern MODEL_COLUMN = Pattern.compile("C\\(model@(\\d+),(\\w+)\\)");

    /** {json: the compute request, jobType, sourceApp} -> {code, message}. */
    public Map<String, Object> createAndSubmitRule(Map<String, Object> param) {
        Map<String, Object> response = new HashMap<>();
        try {
            JSONObject request = JSON.parseObject(String.valueOf(param.get("json")));
            for (Object job : request.getJSONArray("jobs")) {
                run((JSONObject) job, request);
            }
            response.put("code", 200);
        } catch (RuntimeException e) {
            response.put("code", 500);
            response.put("message", e.getMessage());
        }
        return response;
    }

    /**
     * Every row of the target table in the request's scope gets the job's express, its "?" marks
     * replaced in order by the params' values at the row's dims; a row some param has no value for
     * is left as it is.
     */
    private static void run(JSONObject job, JSONObject request) {
        if (!"model".equals(job.getString("type"))) {
            throw new IllegalStateException("only data-model targets are computed here: " + job.getString("update"));
        }
        Matcher target = column(job.getString("update"));
        String table = table(target.group(1));
        List<String> dims = job.getJSONArray("dims").toJavaList(String.class);
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Object o : job.getJSONArray("params")) {
            JSONObject p = (JSONObject) o;
            Matcher source = column(p.getString("express"));
            Map<String, Object> values = new HashMap<>();
            for (Object[] row : select(table(source.group(1)), dims, source.group(2), p.getString("condition"), p.getJSONArray("params")).rows) {
                values.put(key(row), row[dims.size()]);
            }
            sources.add(values);
        }
        for (Object[] row : select(table, dims, "fid", request.getString("condition"), request.getJSONArray("params")).rows) {
            String express = job.getString("express");
            for (Map<String, Object> source : sources) {
                Object v = source.get(key(row));
                if (v == null) {
                    express = null;
                    break;
                }
                express = express.replaceFirst("\\?", Matcher.quoteReplacement(v.toString()));
            }
            if (express != null) {
                Database.execute("update " + table + " set " + target.group(2) + " = ? where fid = ?",
                        new Object[]{FelEngine.instance.eval(express), row[dims.size()]});
            }
        }
    }

    private static Matcher column(String text) {
        Matcher m = MODEL_COLUMN.matcher(text);
        if (!m.matches()) {
            throw new IllegalStateException("not a data-model column: " + text);
        }
        return m;
    }

    private static String table(String dataModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_datamodel", "table",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(dataModelId))});
        if (model == null) {
            throw new IllegalStateException("no data model " + dataModelId);
        }
        return model.getString("table");
    }

    /** The dims and one column of the rows meeting the condition ("Field op ?" parts joined by " and "). */
    private static Database.Result select(String table, List<String> dims, String column, String condition, JSONArray params) {
        StringBuilder where = new StringBuilder();
        if (condition != null && !condition.trim().isEmpty()) {
            for (String part : condition.split(" and ")) {
                String p = part.trim();
                int space = p.indexOf(' ');
                where.append(where.length() == 0 ? " where " : " and ").append("f").append(p.substring(0, space).toLowerCase(Locale.ROOT))
                        .append(p.substring(space));
            }
        }
        String select = dims.isEmpty() ? column : String.join(",", dims) + "," + column;
        return Database.query("select " + select + " from " + table + where, params == null ? new Object[0] : params.toArray());
    }

    private static String key(Object[] row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length - 1; i++) {
            sb.append(row[i]).append('|');
        }
        return sb.toString();
    }
}
