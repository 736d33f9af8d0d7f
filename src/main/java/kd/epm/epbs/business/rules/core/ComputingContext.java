/*
 * Carries the state of one rule-piece run: the outline, the rule set and current rule, the
 * execution parameters, and a stack of scopes that RUNS calls push while they write. Scripts reach
 * it as "ctx", and the rule functions read model ids, the target business model and the runtime
 * scope from it. getRuntimeScope is where these meet: the innermost pushed scope wins, and
 * otherwise a new scope is built from the execution parameters on each call. Instances are made
 * only through create.
 */
package kd.epm.epbs.business.rules.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * What one rule piece runs in: its rule, the execution parameters, the business model it writes and
 * the stack of scopes the script has opened.
 */
public class ComputingContext {

    private final IOutline outline;
    private final Rules rules;
    private final Rule rule;
    private final BizRuleExecParam commonParam;
    /**
     * ArrayDeque push and peek both work at the head, so peek returns the last pushed scope;
     * RuleFunctionManager.runs pushes a scope before a write and pops it afterwards.
     */
    private final Deque<ScopeInfo> scopeStack = new ArrayDeque<>();
    private String scriptName;

    private ComputingContext(IOutline outline, Rules rules, Rule rule, BizRuleExecParam commonParam) {
        this.outline = outline;
        this.rules = rules;
        this.rule = rule;
        // A null parameter object is replaced by a fresh one, so the getters below never
        // dereference a null commonParam.
        this.commonParam = commonParam == null ? new BizRuleExecParam() : commonParam;
    }

    public static ComputingContext create(IOutline outline, Rules rules, Rule rule, BizRuleExecParam commonParam) {
        return new ComputingContext(outline, rules, rule, commonParam);
    }

    public IOutline getOutline() {
        return outline;
    }

    public Rules getRules() {
        return rules;
    }

    public Rule getRule() {
        return rule;
    }

    public BizRuleExecParam getCommonParam() {
        return commonParam;
    }

    public long getModelId() {
        // A null model id on the rule set reads as 0; getDomainId treats a null domain id the same
        // way.
        return rules.getModelId() == null ? 0L : rules.getModelId();
    }

    public long getDomainId() {
        return rules.getDomainId() == null ? 0L : rules.getDomainId();
    }

    public EventTypeEnum getEventTypeEnum() {
        return commonParam.getEventType();
    }

    /** The business model the rule piece writes, or null for a piece bound to none. */
    public BizModelBean getBizModelBean() {
        long bizModelId = rule.getBizModelId();
        // Looked up in the model cache on every call, so nothing is held between calls; a rule
        // whose getBizModelId is 0 always gets null.
        return bizModelId == 0L ? null : EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
    }

    public OlapConnection getOlapConnection(BizModelBean bizModelBean) {
        return bizModelBean.getOlapConnection();
    }

    /** Scopes opened by the script; the innermost is on top. */
    public Deque<ScopeInfo> getScopeStack() {
        return scopeStack;
    }

    /**
     * The innermost scope the script opened, else the scope of the execution parameters (one
     * member per common dimension) on the current business model.
     */
    public ScopeInfo getRuntimeScope() {
        if (!scopeStack.isEmpty()) {
            return scopeStack.peek();
        }
        List<DimensionFilterItem> filters = new ArrayList<>();
        // Each entry becomes one single-value filter keyed by dimension, using the pair's second
        // (text) part; e.g. {Entity=(7,"E01")} gives the filter Entity [E01].
        for (Map.Entry<String, Pair<Long, String>> e : commonParam.getCommonParam().getParams().entrySet()) {
            List<String> values = new ArrayList<>();
            values.add(e.getValue().p2);
            filters.add(new DimensionFilterItem(e.getKey(), values));
        }
        BizModelBean bizModelBean = getBizModelBean();
        long bizModelId = bizModelBean == null ? 0L : bizModelBean.getId();
        // A relation model gets a RelationScopeInfo whose three extra lists start empty; with no
        // business model the id passed is 0.
        if (bizModelBean != null && bizModelBean.isRelationModel()) {
            return new RelationScopeInfo(getModelId(), bizModelId, filters, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
        return new ScopeInfo(getModelId(), bizModelId, filters);
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }
}
