/*
 * Turns the "params" block of an output node's JSON into the settings for a rule-target write, and
 * hands them to a ConfigRuleTargetOutput. buildRowMeta must run first. It fills the fields that
 * buildAlgoOutput later reads, and it keeps the row meta that the superclass builds.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.computing.outputs.ConfigRuleTargetOutput;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;

public class ConfigRuleTargetDataSetOutputNode extends DataSetOutputNode {

    private static final long serialVersionUID = 5680823360391694748L;

    private long modelId;

    // 目标业务模型
    private long targetBizModelId;

    // 规则id
    private long ruleId;

    private String targetWrittenMode;

    // 目标清理范围
    private String clearScopeJson;

    /**
     * This stays false unless params.clearBeforeWrite is exactly true. A missing or null value
     * reads as false.
     */
    private boolean clearBeforeWrite = false;

    // 执行参数
    private Map<String, Pair<Long, String>> executeParam;

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        RowMeta rowMeta = super.buildRowMeta(jsonObject);
        JSONObject param = jsonObject.getJSONObject("params");
        // Without a "params" object every setting keeps its default: the ids stay 0, the strings
        // stay null and clearBeforeWrite stays false.
        if (Objects.nonNull(param)) {
            // 模型
            modelId = param.getLong("modelId");
            // 目标业务模型
            targetBizModelId = param.getLong("targetBizModelId");
            // rule Id
            ruleId = param.getLongValue("ruleId");
            // target writtenMode
            targetWrittenMode = param.getString("targetWrittenMode");
            // clearScopeJson
            clearScopeJson = param.getString("clearScope");
            // 是否写入前清理目标上次执行结果
            clearBeforeWrite = Boolean.TRUE.equals(param.getBoolean("clearBeforeWrite"));

            // 执行参数
            executeParam = param.getObject("executeParam", new TypeReference<Map<String, Pair<Long, String>>>() {
            });
        }

        return rowMeta;
    }

    @Override
    public Output buildAlgoOutput() {

        // clearScopeJson is kept as text when the node is built. It is parsed into RuleScopeDim
        // objects here, on every call.
        return new ConfigRuleTargetOutput(modelId, targetBizModelId, ruleId, rowMeta, clearBeforeWrite,
                JSONUtils.parseArray(clearScopeJson, RuleScopeDim.class), targetWrittenMode, executeParam);
    }
}
