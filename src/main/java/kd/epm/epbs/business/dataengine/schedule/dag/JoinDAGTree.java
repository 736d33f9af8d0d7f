/*
 * Builds a join job from its JSON definition: the inputs listed under input.sources, the transfer
 * nodes under transfers, linked through their parent references, and the outputs. buildFromJson
 * runs these steps in order because each one feeds the next. buildInput returns each input's row
 * layout keyed by its number. buildTransfer links transfers to their parents and extends their row
 * layouts from those inputs. buildOutput then receives the finished transfer map. Transfers fed
 * directly by an input, and joins without parents, are collected as entrances, which getEntrances
 * returns.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * 联接运算流程。
 *
 */
public class JoinDAGTree extends DAGTree {

    /**
     * Filled by buildTransfer, and null before it runs. A transfer appears once for each input
     * among its parents, so a transfer with two input parents appears twice.
     */
    private List<TransferNode> entrances;

    public JoinDAGTree() {
        super("Join_"+ ID.genStringId());
    }

    public JoinDAGTree(String name){
        super(name);
    }

    @Override
    public void buildFromJson(String json, FuncEnv[] envs) {
        // A null or empty definition produces a job marked as null with a fixed title, and nothing
        // is built.
        if(StringUtils.isEmpty(json)){
            setNullJob(true);
            setTitle(ResManager.loadKDString("空任务","DAGTree_1",
                    "epm-epml-business", new Object[0]));
            return;
        }
        JSONObject jsonObject = JSON.parseObject(json);
        buildConfig(jsonObject);

        Map<String, RowMeta> rowMetaMap = buildInput(jsonObject, envs);
        transferMap = buildTransfer(jsonObject, rowMetaMap);
        buildOutput(jsonObject, transferMap);
    }

    public Map<String, TransferNode> buildTransfer(JSONObject jsonObject, Map<String, RowMeta> inMetaMap) {
        JSONArray transArray = jsonObject.getJSONArray("transfers");
        // A join job needs at least one transfer, so an absent or empty transfers array throws.
        if(null == transArray || transArray.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("创建转换流程失败：转换算子列表为空。",
                    "QueryDAGTree_1", "epm-epml-business", new Object[0]));
        }
        // toTransferMap keys transfers by number. The lookups below fetch the current transfer by
        // the number read from the same JSON entry.
        Map<String, TransferNode> transferMap = toTransferMap(transArray);

        int size = transArray.size();
        entrances = new ArrayList<>(size);
        for(int i=0;i<size;i++){
            JSONObject obj = transArray.getJSONObject(i);
            String number = obj.getString("number");
            // 获取需要建立依赖关系的父结点列表
            Set<String> parentSet = getParentSet(obj);
            // For each parent, an input parent makes the transfer an entrance and records that
            // input's number. With several input parents, the number kept is the last one in the
            // set's iteration order. The parent link and the row-layout extension run for every
            // parent. For a parent that is another transfer, the row meta passed is null, because
            // inMetaMap holds only inputs.
            if(!parentSet.isEmpty()) {
                for(String parent : parentSet) {
                    // 父节点为输入节点时，当前节点作为入口
                    if (inMetaMap.containsKey(parent)) {
                        transferMap.get(number).setInputNumber(parent);
                        entrances.add(transferMap.get(number));
                    }

                    setRelationship(number, transferMap,parent);

                    extendsRowMeta(number, transferMap, parent, inMetaMap.get(parent));
                }

            }else {
                // 没有父节点的连接节点也作为入口
                if(transferMap.get(number).getType() == TransferTypeEnum.JOIN) {
                    entrances.add(transferMap.get(number));
                }
            }
        }
        return transferMap;
    }

    /**
     * Returns the field itself, so changes made by a caller show up in this tree.
     */
    public List<TransferNode> getEntrances() {
        return entrances;
    }

    /**
     * This single-layout form returns null. buildFromJson uses the map-based overload instead.
     */
    @Override
    public Map<String, TransferNode> buildTransfer(JSONObject jsonObject, RowMeta inMeta) {
        return null;
    }

    /**
     * 构建数据源算子。
     *
     * @param jsonObject json对象。
     * @param envs       函数环境变量。
     * @return Map<number, RowMeta>
     */
    protected Map<String, RowMeta> buildInput(JSONObject jsonObject, FuncEnv[] envs){
        JSONObject inputObj = jsonObject.getJSONObject("input");
        JSONArray srcObj = inputObj.getJSONArray("sources");
        Map<String, RowMeta> rowMetaMap = new HashMap<>();
        Map<String, FuncEnv> funcEnvMap = null;
        // Function environments are indexed by key so parameters can be resolved. A later env with
        // the same key replaces an earlier one. With no envs the map stays null, and null is what
        // getParamValue receives.
        if(envs.length>0) {
            funcEnvMap = new HashMap<>(envs.length);
            for (FuncEnv env : envs) {
                funcEnvMap.put(env.getKey(), env);
            }
        }
        // Each source is built from its "params" object, given the source's number, registered in
        // the row-layout map under that number and added to the tree's inputs. Types not handled
        // below fall to default and are skipped. With no sources, setInputs is never called and
        // the returned map is empty.
        if (null != srcObj && !srcObj.isEmpty()) {
            int size = srcObj.size();
            setInputs(new ArrayList<>(size));
            for (int i = 0; i < size; i++) {
                JSONObject obj = srcObj.getJSONObject(i);
                InputTypeEnum inputType = InputTypeEnum.getBy(obj.getString("type"));
                switch (inputType) {
                    case ORM: {
                        OrmInputNode ormInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OrmInputNode.class);
                        if (null != ormInput) {
                            ormInput.setNumber(obj.getString("number"));
                            // ORM filters are converted from params.filters into QFilters before
                            // the row layout is built.
                            ormInput.setFilters(ScheduleUtils.jsonObjectToQFilters(obj.getJSONObject("params"), "filters",null,null));
                            rowMetaMap.put(ormInput.getNumber(), ormInput.buildRowMeta(obj));
                            getInputs().add(ormInput);
                        }
                        break;
                    }
                    case DB: {
                        DbInputNode dbInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DbInputNode.class);
                        if (null != dbInput) {
                            // The SQL must be non-empty and start with "select " ignoring case.
                            // Leading spaces, or a tab or newline after select, fail this check
                            // and throw.
                            if(StringUtils.isEmpty(dbInput.getSql())){
                                throw new KDBizException(ResManager.loadKDString("DbInput类似算子的SQL配置不能为空。","DAGTree_4",
                                        "epm-epml-business", new Object[0]));
                            }
                            if(!dbInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")){
                                throw new KDBizException(ResManager.loadKDString("DbInput类似算子的只支持SELECT查询。","DAGTree_5",
                                        "epm-epml-business", new Object[0]));
                            }
                            dbInput.setNumber(obj.getString("number"));
                            // params.params holds one entry per placeholder. Each entry is
                            // resolved in array order through ScheduleUtils.getParamValue with the
                            // env map. When the array is missing or empty, no params are set.
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if(null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object []params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),funcEnvMap);
                                }
                                dbInput.setParams(params);
                            }
                            rowMetaMap.put(dbInput.getNumber(), dbInput.buildRowMeta(obj));
                            getInputs().add(dbInput);
                        }
                        break;
                    }
                    case JDBC: {
                        JdbcInputNode jdbcInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", JdbcInputNode.class);
                        if (null != jdbcInput) {
                            if(StringUtils.isEmpty(jdbcInput.getSql())){
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的SQL配置不能为空。","DAGTree_6",
                                        "epm-epml-business", new Object[0]));
                            }
                            if(!jdbcInput.getSql().toLowerCase(Locale.ROOT).startsWith("select ")){
                                throw new KDBizException(ResManager.loadKDString("JdbcInput类似算子的只支持SELECT查询。","DAGTree_7",
                                        "epm-epml-business", new Object[0]));
                            }
                            jdbcInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if(null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object []params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),funcEnvMap);
                                }
                                jdbcInput.setParams(params);
                            }
                            // Link settings are copied from params.config into a new HashMap.
                            JSONObject config = obj.getJSONObject("params").getJSONObject("config");
                            if(null!= config){
                                jdbcInput.setLinkCfg(new HashMap<>(config));
                            }
                            rowMetaMap.put(jdbcInput.getNumber(), jdbcInput.buildRowMeta(obj));
                            getInputs().add(jdbcInput);
                        }
                        break;
                    }
                    case MODEL: {
                        ModelInputNode modelInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", ModelInputNode.class);
                        if (null != modelInput) {
                            // A model id below 1 counts as missing and throws.
                            if(modelInput.getModel()<1){
                                throw new KDBizException(ResManager.loadKDString("ModelInput类似算子的model配置不能为空。","DAGTree_8",
                                        "epm-epml-business", new Object[0]));
                            }
                            modelInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if(null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object []params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),funcEnvMap);
                                }
                                modelInput.setParams(params);
                            }
                            // The model source reads its link settings from the source's own
                            // "config", not from params.config. Its SQL is built only when that
                            // config is present.
                            JSONObject config = obj.getJSONObject("config");
                            if(null!= config){
                                modelInput.setLinkCfg(new HashMap<>(config));
                                modelInput.buildSql();
                            }
                            rowMetaMap.put(modelInput.getNumber(), modelInput.buildRowMeta(obj));
                            getInputs().add(modelInput);
                        }
                        break;
                    }
                    case OLAP: {
                        OlapInputNode olapInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", OlapInputNode.class);
                        if (null != olapInput) {
                            olapInput.setNumber(obj.getString("number"));
                            rowMetaMap.put(olapInput.getNumber(), olapInput.buildRowMeta(obj));
                            getInputs().add(olapInput);
                        }
                        break;
                    }
                    case MDD_STREAM: {
                        MDDStreamInputNode mddStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", MDDStreamInputNode.class);
                        if (null != mddStreamInput) {
                            mddStreamInput.setNumber(obj.getString("number"));
                            // The stream source builds its row layout without the JSON object.
                            rowMetaMap.put(mddStreamInput.getNumber(), mddStreamInput.buildRowMeta());
                            getInputs().add(mddStreamInput);
                        }
                        break;
                    }
                    case DB_STREAM: {
                        DBStreamInputNode dbStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", DBStreamInputNode.class);
                        if (null != dbStreamInput) {
                            // Route, table and condition are all required for a DB stream source,
                            // and each missing one throws its own message.
                            if(StringUtils.isEmpty(dbStreamInput.getRoute())) {
                                throw new KDBizException(ResManager.loadKDString("请设置分库标识。","JoinDAGTree_1",
                                        "epm-epml-business", new Object[0]));
                            }
                            if(StringUtils.isEmpty(dbStreamInput.getTable())) {
                                throw new KDBizException(ResManager.loadKDString("请设置数据表名称。","JoinDAGTree_2",
                                        "epm-epml-business", new Object[0]));
                            }
                            if(StringUtils.isEmpty(dbStreamInput.getCondition())){
                                throw new KDBizException(ResManager.loadKDString("请设置查询条件。","JoinDAGTree_3",
                                        "epm-epml-business", new Object[0]));
                            }
                            dbStreamInput.setNumber(obj.getString("number"));
                            JSONArray jsonArray = obj.getJSONObject("params").getJSONArray("params");
                            if(null != jsonArray && !jsonArray.isEmpty()) {
                                int pSize = jsonArray.size();
                                Object []params = new Object[pSize];
                                for (int j = 0; j < pSize; j++) {
                                    params[j] = ScheduleUtils.getParamValue(jsonArray.getJSONObject(j),funcEnvMap);
                                }
                                dbStreamInput.setParams(params);
                            }
                            // The map receives the DB_ROW placeholder layout, so downstream
                            // transfers are extended from that single column. buildFieldInfoMap
                            // then checks that the table exists on the route and loads the column
                            // metadata that buildAlgoInput needs later.
                            rowMetaMap.put(dbStreamInput.getNumber(), dbStreamInput.buildRowMeta());
                            dbStreamInput.buildFieldInfoMap();
                            getInputs().add(dbStreamInput);
                        }
                        break;
                    }
                    case RANDOM_STREAM: {
                        RandomStreamInputNode randomStreamInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RandomStreamInputNode.class);
                        if (null != randomStreamInput) {
                            randomStreamInput.setNumber(obj.getString("number"));
                            JSONObject jsonObj = obj.getJSONObject("params").getJSONObject("values");
                            // Each entry of params.values must be a JSON array and becomes the
                            // Object[] stored under its key. A value that is not an array throws
                            // ClassCastException.
                            if(null!=jsonObj && !jsonObj.isEmpty()){
                                Map<String, Object[]> values = new HashMap<>(jsonObj.size());
                                jsonObj.forEach((k,v)->{
                                    JSONArray arr = (JSONArray)v;
                                    values.put(k, arr.toArray());
                                });
                                randomStreamInput.setValues(values);
                            }
                            rowMetaMap.put(randomStreamInput.getNumber(), randomStreamInput.buildRowMeta(obj));
                            getInputs().add(randomStreamInput);
                        }
                        break;
                    }
                    case ROW: {
                        RowInputNode rowInput = ScheduleUtils.getFromJSONObjectProperty(obj, "params", RowInputNode.class);
                        if (null != rowInput) {
                            rowInput.setNumber(obj.getString("number"));
                            List<Row> rows = null;
                            // Rows come from the env whose key is FuncEnv.ROW_INPUT_KEY and whose
                            // value is a List. If several envs match, the last one wins, and rows
                            // stay null when none does.
                            for(FuncEnv env:envs){
                                if(FuncEnv.ROW_INPUT_KEY.equals(env.getKey()) && env.getValue() instanceof List) {
                                    rows = (List<Row>) env.getValue();
                                }
                            }
                            rowInput.setRows(rows);
                            rowMetaMap.put(rowInput.getNumber(), rowInput.buildRowMeta(obj));
                            getInputs().add(rowInput);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return rowMetaMap;
    }

    /**
     * Parents may be given as an array or as a single value. Duplicates collapse in the set, and
     * an absent parent gives an empty set.
     */
    private Set<String> getParentSet(JSONObject obj){
        Set<String> rs = new HashSet<>(4);
        try {
            JSONArray array = obj.getJSONArray("parent");
            if(null != array && !array.isEmpty()){
                for(Object o : array) {
                    rs.add((String) o);
                }
            }
        }catch (Exception e) {
            rs.add(obj.getString("parent"));
        }
        return rs;
    }

}
