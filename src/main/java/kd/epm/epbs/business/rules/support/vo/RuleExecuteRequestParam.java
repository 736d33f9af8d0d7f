/*
 * Carries a model id and a rule id as a serializable pair, so the request can cross a service
 * call. The no-argument constructor and the setters leave both ids at zero until they are set.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.io.Serializable;

/**
 * A rule to run remotely ("RuleExecuteMsService"): the model and the rule id.
 */
public class RuleExecuteRequestParam implements Serializable {

    /**
     * Fixed version id, so serialized forms stay readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private long modelId;
    private long ruleId;

    public RuleExecuteRequestParam() {
    }

    public RuleExecuteRequestParam(long modelId, long ruleId) {
        this.modelId = modelId;
        this.ruleId = ruleId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }
}
