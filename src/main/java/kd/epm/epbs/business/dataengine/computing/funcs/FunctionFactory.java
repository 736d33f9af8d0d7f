/*
 * Reads a transfer node's JSON settings into FuncExpress objects. Every builder goes through fill,
 * which always attaches the job's environment and, when JSON is present, copies name, alias,
 * express and the params array. buildDivExpress and buildJoinExpress then add their own parts, and
 * the DIV params replace any generic ones. A null JSON yields an express with only the environment
 * set.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.join.JoinExpress;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * Builds function expressions from a transfer node's express JSON.
 */
public class FunctionFactory {

    /** name, alias, express and params of the JSON (all optional), with the job's environment. */
    public static FuncExpress buildFuncExpress(JSONObject json, FuncEnv[] envs) {
        FuncExpress express = new FuncExpress();
        fill(json, express, envs);
        return express;
    }

    private static void fill(JSONObject json, FuncExpress express, FuncEnv[] envs) {
        // Set before the null check, so even an express built from null JSON carries the
        // environment.
        express.setEnvs(envs);
        if (json != null) {
            express.setName(json.getString("name"));
            express.setAlias(json.getString("alias"));
            express.setExpress(json.getString("express"));
            // Params are parsed last; a later setParams, as in buildDivExpress, discards them.
            buildParams(json, express);
        }
    }

    /**
     * A DIV express: for each entry of "divs" ({alias, dividend, divisor}) two ROWX params filling alias, the
     * dividend column first, then the divisor column.
     */
    public static FuncExpress buildDivExpress(JSONObject json, FuncEnv[] envs) {
        // Any "params" array in the JSON is parsed here and then replaced below by the params
        // built from divs.
        FuncExpress express = buildFuncExpress(json, envs);
        JSONArray divs = json == null ? null : json.getJSONArray("divs");
        List<FuncParam> params = new ArrayList<>(8);
        if (divs != null) {
            for (int i = 0; i < divs.size(); i++) {
                JSONObject div = divs.getJSONObject(i);
                // Each entry adds two params in a fixed order, so params[2k] is the dividend and
                // params[2k+1] the divisor of entry k. Two entries give four params.
                params.add(rowParam(div.getString("alias"), div.getString("dividend")));
                params.add(rowParam(div.getString("alias"), div.getString("divisor")));
            }
        }
        // Always set, to an empty array when divs is absent, so params from the JSON never survive
        // into a DIV express.
        express.setParams(params.toArray(new FuncParam[0]));
        return express;
    }

    private static FuncParam rowParam(String field, String column) {
        // The value is the column name, which the ROWX ref makes IFunction.getValue read from the
        // row.
        FuncParam p = new FuncParam(column, null);
        p.setField(field);
        p.setRef(FuncParamRefEnum.ROWX);
        return p;
    }

    /** numbers ({left, right}), on ([{left, right}]), selectType and pk of a JOIN express. */
    public static JoinExpress buildJoinExpress(JSONObject json, FuncEnv[] envs) {
        JoinExpress express = new JoinExpress();
        fill(json, express, envs);
        if (json != null) {
            JSONObject numbers = json.getJSONObject("numbers");
            if (numbers != null) {
                Map<String, String> map = new HashMap<>(2);
                // Every key of numbers is copied, not only left and right. A missing numbers
                // object leaves the express's numbers as they were.
                numbers.forEach((k, v) -> map.put(k, D.s(v)));
                express.setNumbers(map);
            }
            JSONArray on = json.getJSONArray("on");
            // Unlike numbers, on is always set, to an empty list when the JSON has no "on" array.
            List<Map<String, String>> ons = new ArrayList<>(4);
            if (on != null) {
                for (int i = 0; i < on.size(); i++) {
                    Map<String, String> pair = new HashMap<>(2);
                    // Each condition becomes its own map, and the maps keep the array's order.
                    on.getJSONObject(i).forEach((k, v) -> pair.put(k, D.s(v)));
                    ons.add(pair);
                }
            }
            express.setOn(ons);
            express.setSelectType(json.getString("selectType"));
            express.setPk(json.getString("pk"));
        }
        return express;
    }

    /** The "params" array ({field, value, type, ref, opt, partitionKey}) into the express. */
    public static void buildParams(JSONObject json, FuncExpress express) {
        JSONArray array = json == null ? null : json.getJSONArray("params");
        if (array == null) {
            return;
        }
        // One FuncParam per array element, in the same order, so positions in params match
        // positions in the JSON.
        FuncParam[] params = new FuncParam[array.size()];
        for (int i = 0; i < params.length; i++) {
            JSONObject p = array.getJSONObject(i);
            // get keeps the value's JSON type, such as number or string, instead of converting it
            // to text.
            params[i] = new FuncParam(p.get("value"), p.getString("type"));
            params[i].setField(p.getString("field"));
            params[i].setRef(FuncParamRefEnum.getBy(p.getString("ref")));
            params[i].setOpt(FuncParamOptEnum.getBy(p.getString("opt")));
            params[i].setPartitionKey(D.x(p.get("partitionKey")));
        }
        // Replaces any params already on the express.
        express.setParams(params);
    }
}
