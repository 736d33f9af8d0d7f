/*
 * Evaluates script expressions per row to fill output columns. The constructor keys the scripts by
 * alias and maps each output alias to an input index. process then gathers every input field value
 * by name, plus every env value under FuncEnvConstants.ENV_PREFIX, into one variable map. Each
 * output column whose alias has a script is computed by FelExpressionEvaluator and converted to
 * the column's data type; other columns are copied from the input or set to null. The variable map
 * is shared across the output columns of one row, so values added while handling one script stay
 * visible to later columns.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.FourFundamentalRules;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.FelExpressionEvaluator;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.FuncEnvConstants;
import kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction.IsHierarchyFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.map.script.ScriptExpress;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class FelMapFunction extends AbsMapFunction {
    private static final Log  LOG = LogFactory.getLog(FelMapFunction.class);
    private final Map<String, ScriptExpress> funcMap;
    private final RowMetaPlus inMetaPlus;
    protected FourFundamentalRules rules;
    private final int[] indexMapping;
    private FuncEnv[] envs;

    public FelMapFunction
            (RowMeta inRowMeta, FuncExpress express,
             RowMeta outRowMeta, List<ScriptExpress> scripts,
             String jobName,FuncEnv[] envs) {
        super(inRowMeta, express, outRowMeta,jobName);
        this.envs = envs;
        funcMap = new HashMap<>(8);
        if (null != scripts && !scripts.isEmpty()) {
            for (ScriptExpress scriptExpress : scripts) {
                // With duplicate aliases the later script replaces the earlier one in the map.
                funcMap.put(scriptExpress.getAlias(), scriptExpress);
            }
        }
        inMetaPlus = RowMetaPlus.form(inRowMeta);
        // The rules are built over getInRowMeta, which is the input layout with the env column
        // appended when it is missing.
        rules = new FourFundamentalRules(getInRowMeta());
        int size = getOutRowMeta().getFieldCount();
        indexMapping = new int[size];
        for (int i = 0; i < size; i++) {
            // Matches by alias only, unlike the base mapping, which falls back to the field name,
            // and uses the constructor's inRowMeta directly.
            indexMapping[i] = inRowMeta.getFieldIndex(getOutRowMeta().getFieldAlias(i), false);
        }
    }

    @Override
    public RowX process(RowX rowX) {
        // 处理inRowMeta为null的情况
        int fieldCount = (this.inRowMeta != null) ? this.inRowMeta.getFieldCount() : 0;
        int envCount = (this.envs != null) ? this.envs.length : 0;

        // 构造变量Map，key为字段名，value为RowX中的值
        Map<String, Object> variables = new HashMap<>(fieldCount + envCount);

        // 从RowX中提取所有字段值（仅当inRowMeta不为null时）
        if (this.inRowMeta != null) {
            for (int i = 0; i < fieldCount; i++) {
                kd.bos.algo.Field field = this.inRowMeta.getField(i);
                String name = field.getName();
                Object val = rowX.get(i);
                // If two input fields share a name, the later column's value wins.
                variables.put(name, val);
            }
        }

        // 处理环境变量
        if (this.envs != null) {
            for (FuncEnv env : this.envs) {
                // Env entries are written after the fields, so an env key that equals a field name
                // replaces that field's value.
                variables.put(FuncEnvConstants.ENV_PREFIX + env.getKey(), env.getValue());
            }
        }

        // 处理输出字段映射
        int size = getOutRowMeta().getFieldCount();
        RowX newRow = new RowX(size);

        for (int i = 0; i < size; i++) {
            Field field = outRowMeta.getField(i);
            String alias = field.getAlias();
            int idx = indexMapping[i];
            if (funcMap.containsKey(alias)) {
                ScriptExpress sExpress = funcMap.get(alias);
                if (sExpress!=null){
                    // 处理参数
                    if (sExpress.getParams()!=null) {
                        for (FuncParam p : sExpress.getParams()) {
                            if (p.getRef() != null && p.getRef() == FuncParamRefEnum.CONST) {
                                // computeIfAbsent only fills a name not yet present, so an input
                                // field, an env value or an earlier script's constant of the same
                                // name takes precedence over this constant.
                                variables.computeIfAbsent(p.getField(),k->p.getValue());
                            }
                        }
                    }
                    // 把设置的模型信息放入环境变量
                    variables.put("__env__bizmodelId", sExpress.getBizModelId());
                    // The business model id is overwritten for every script, whereas the model id
                    // below is only replaced when it parses: e.g. "1001" becomes 1001L, while
                    // "abc" is logged and leaves any earlier script's value in place.
                    String modelIdStr = sExpress.getModelId();
                    if (modelIdStr != null && !modelIdStr.isEmpty()) {
                        try {
                            variables.put(IsHierarchyFunction.MODEL_ID_KEY, Long.parseLong(modelIdStr));
                        } catch (NumberFormatException ignore) {
                            LOG.warn("FelMapFunction: invalid modelId=" + modelIdStr);
                        }
                    }

                    newRow.set(i, exec(field.getDataType(), sExpress.getExpress(), variables));
                }else {
                    newRow.set(i,null);
                }
            }else if (idx >= 0){
                newRow.set(i,DataSetRowUtil.convertValue(outRowMeta.getDataType(i),rowX.get(idx)));
            }else {
                newRow.set(i,null);
            }
        }
        return newRow;
    }

    private Object exec(DataType type, String express, Map<String, Object> variables){
        Object object = FelExpressionEvaluator.evaluate(express, variables);
        return DataSetRowUtil.convertValue(type, object);
    }

    public RowMetaPlus getInMetaPlus() {
        return inMetaPlus;
    }

    public FourFundamentalRules getRules() {
        return rules;
    }

}
