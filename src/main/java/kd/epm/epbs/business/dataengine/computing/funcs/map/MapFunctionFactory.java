/*
 * Turns a TransferNode into a concrete MapFunction. The node's func name selects an enum type, a
 * FuncExpress is built from the node's JSON expression and envs, and the output layout is chosen
 * before a switch constructs the matching subclass. Two JSON parsers feed specific types:
 * buildMappingExpress reads the "maps" array for the mapping-cache functions, and
 * buildScriptsExpress reads the "scripts" array for the script function. Any type without its own
 * case gets EmptyMapFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.computing.MappingExpressOn;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.map.script.ScriptExpress;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;
import kd.epm.epbs.common.util.D;

public class MapFunctionFactory extends FunctionFactory {
    public static MapFunction factory(TransferNode transfer, String jobName, FuncEnv[] envs, RowMeta inMeta){

        String func = transfer.getFunc();
        MapFuncTypeEnum funcType = MapFuncTypeEnum.getBy(func);
        // The express built here is passed to every branch except DIV, which builds its own.
        FuncExpress express = buildFuncExpress(transfer.getExpress(),envs);
        // The node's row meta is used only when it is non-null and has at least one field; a
        // zero-field meta falls back to inMeta.
        RowMeta outMeta;
        if(null != transfer.getRowMeta() && transfer.getRowMeta().getFieldCount() != 0){
            outMeta = transfer.getRowMeta();
        }else {
            outMeta = inMeta;
        }

        switch (funcType){
            case CONCAT:
                return new ConcatMapFunction(inMeta, express, outMeta,jobName);
            case LEN:
                return new LenMapFunction(inMeta, express, outMeta,jobName);
            case BIZ:
                return new BusinessMapFunction(inMeta, express, outMeta,jobName);
            case MAPCACHE:
                return  new MappingCacheMapFunction(inMeta,express,outMeta,jobName,buildMappingExpress(transfer.getExpress()));
            case RULEMAPCACHE:
                return new RuleMappingCacheMapFunction(inMeta,express,outMeta,jobName,buildMappingExpress(transfer.getExpress()));
            case COLASMD:
                return new ColasmdMapFunction(inMeta,express,outMeta,jobName,transfer.isIgnoreException());
            case RULECOLASMD:
                return new RuleColasmdMapFunction(inMeta,express,outMeta,jobName,transfer.isIgnoreException());
            // The balance and check types pass the node's row meta as both input and output
            // layout, ignoring inMeta and the fallback chosen above.
            case BALANCE:
                return new BalanceMapFunction(transfer.getRowMeta(),express,transfer.getRowMeta(),jobName);
            case CHECK_BALANCE:
                return new CheckBalanceMapFunction(transfer.getRowMeta(),express,transfer.getRowMeta(),jobName);
            case CHECK_CONVERT:
                return new CheckConvertMapFunction(transfer.getRowMeta(),express,transfer.getRowMeta(),jobName);
            // DIV builds its own expression with buildDivExpress and, like SCRIPT, passes the
            // node's raw row meta. A null meta then falls back to inMeta inside the AbsMapFunction
            // constructor, but a zero-field meta does not.
            case DIV:
                return new DivMapFunction(inMeta,buildDivExpress(transfer.getExpress(),envs),transfer.getRowMeta(),jobName);
            case SCRIPT:
                return new FelMapFunction(inMeta, express, transfer.getRowMeta(), buildScriptsExpress(transfer.getExpress()), jobName, envs);
            case CONFIG_RULE_TARGET:
                return new ConfigRuleTargetMapFunction(inMeta,express,outMeta,jobName);
            case MAPPING:
                return new MappingMapFunction(inMeta, express, outMeta,jobName);
            default:
                return new EmptyMapFunction(inMeta, express, outMeta,jobName);
        }
    }

    public static MappingExpress[] buildMappingExpress(JSONObject jExpr) {
        // partitions defaults to 0 when absent and is raised to at least 1, e.g. 0 or -2 become 1
        // and 4 stays 4; every map entry gets the same value.
        int partitions = 0;
        if(jExpr.containsKey("partitions")){
            partitions = D.i(jExpr.get("partitions"));
        }
        partitions = Math.max(partitions,1);
        JSONArray mapArray = jExpr.getJSONArray("maps");
        if(null == mapArray || mapArray.isEmpty()) return new MappingExpress[0];
        int size = mapArray.size();
        MappingExpress[] maps = new MappingExpress[size];
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = mapArray.getJSONObject(i);
            JSONArray fieldArray = jsonObject.getJSONArray("fields");
            // A map entry without fields is skipped, so its slot in the returned array stays null
            // and the sources check below does not run for it.
            if(null == fieldArray || fieldArray.isEmpty()) continue;
            maps[i] = new MappingExpress();
            maps[i].setPartitions(partitions);
            maps[i].setFields(new MappingExpressField[fieldArray.size()]);
            MappingExpressField[] fields = maps[i].getFields();
            for (int j =0; j<fieldArray.size();j++){
                JSONObject jObj = fieldArray.getJSONObject(j);
                // Null field entries leave a null slot in the fields array.
                if(null != jObj){
                    fields[j] = new MappingExpressField(jObj.getString("name"),jObj.getString("alias"),jObj.getString("field"));
                }
            }
            // on
            JSONArray onArray = jsonObject.getJSONArray("on");
            if(null != onArray && !onArray.isEmpty()) {
                maps[i].setOn(new MappingExpressOn[onArray.size()]);
                for (int j =0; j<onArray.size();j++){
                    JSONObject jObj = onArray.getJSONObject(j);
                    // Each on entry pairs a left field name with a right parameter carrying value,
                    // type, ref and an optional partitionKey.
                    JSONObject right = jObj.getJSONObject("right");
                    FuncParam param = new FuncParam(right.get("value"),right.getString("type"));
                    param.setRef(FuncParamRefEnum.getBy(D.s(right.get("ref"))));
                    if(right.containsKey("partitionKey")){
                        param.setPartitionKey(D.x(right.getString("partitionKey")));
                    }
                    maps[i].getOn()[j] =  new MappingExpressOn(jObj.getString("left"),param);
                }
            }

            JSONArray srcArray = jsonObject.getJSONArray("sources");
            if(null != srcArray && !srcArray.isEmpty()) {
                maps[i].setSources(new FuncParam[srcArray.size()]);
                for (int j =0; j<srcArray.size();j++){
                    JSONObject jObj = srcArray.getJSONObject(j);
                    FuncParam param = new FuncParam(jObj.get("value"),jObj.getString("type"));
                    // Sources use the same value, type, ref and partitionKey keys as the right
                    // side of an on entry.
                    param.setRef(FuncParamRefEnum.getBy(jObj.getString("ref")));
                    if(jObj.containsKey("partitionKey")){
                        param.setPartitionKey(D.x(jObj.getString("partitionKey")));
                    }
                    maps[i].getSources()[j] = param;
                }
            }

            // Every map entry that has fields must have at least one source; otherwise a localized
            // KDBizException stops the build.
            if(maps[i].getSources() == null || maps[i].getSources().length ==0 ) {
                throw new KDBizException(ResManager.loadKDString("MAPCACHE类型的函数，map参数的数据源sources配置不能为空。","MapFunctionFactory_1", "epm-epml-business", new Object[0]));
            }
        }
        return maps;
    }

    /**
     * Returns an empty list when the expression is null or has no "scripts" key. Otherwise it
     * returns one ScriptExpress per array element, in order, read from lowercase keys such as
     * bizmodelid and modelid, with parameters filled by buildParams. The alias set here is what
     * FelMapFunction matches against output field aliases.
     */
    public static List<ScriptExpress> buildScriptsExpress(JSONObject jExpr){
        List<ScriptExpress> scripts = new ArrayList<>(8);
        if(null != jExpr && jExpr.containsKey("scripts")){
            JSONArray jsonArray = jExpr.getJSONArray("scripts");
            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                ScriptExpress express = new ScriptExpress();
                JSONObject object = jsonArray.getJSONObject(i);
                express.setName(object.getString("name"));
                express.setAlias(object.getString("alias"));
                express.setExpress(object.getString("express"));
                express.setBizModelId(object.getString("bizmodelid"));
                express.setModelId(object.getString("modelid"));
                buildParams(object,express);
                scripts.add(express);
            }
        }
        return scripts;
    }


}
