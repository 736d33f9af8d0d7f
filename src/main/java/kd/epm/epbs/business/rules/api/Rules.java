/*
 * Holds the executable pieces of one rule for a model and picks the executor that runs them. The
 * pieces are either loaded from the rule entity or built from a single script. The loading
 * constructor reads the rule header and its segment rows, and registerRuleSegment turns each row
 * into a segment class chosen by the rule type. Each segment then goes through register, which
 * stamps the current type onto it before adding it to an ordered set, so the type field must be
 * set before anything is registered. Callers iterate the set, order instances by seq and ask
 * getRuleExecutor for the executor that matches the type.
 */
package kd.epm.epbs.business.rules.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.rules.core.EmrConfigRuleSegment;
import kd.epm.epbs.business.rules.core.PcCalcRuleSegment;
import kd.epm.epbs.business.rules.core.RuleScript;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.core.ShareRuleSegment;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;

import org.jetbrains.annotations.NotNull;

/**
 * 规则逻辑(一个规则下有多个规则逻辑)
 */
public class Rules implements Iterable<Rule>, Comparable<Rules>, Serializable {

    private static final long serialVersionUID = 6360310189179394821L;

    public static final Log LOG = LogFactory.getLog(Rules.class);

    /**
     * Kept in the natural ordering of Rule, so iteration follows that ordering, and an element
     * that compares equal to one already present is not added.
     */
    private final Set<Rule> rules = new TreeSet<>();

    /**
     * Identity of the instance for equals and hashCode; the script constructors set it to -1.
     */
    private final long id;

    private Long modelId;

    private Long domainId;

    private String number;

    private int seq;

    private boolean debug;

    /**
     * Defaults to CONFIG_CAL, so an instance whose load fails or finds no segments still reports
     * that type and gets the DefaultRuleExecutor.
     */
    private int type = RuleTypeEnum.CONFIG_CAL.getType();

    /**
     * Loads only rules whose status is enabled.
     */
    protected Rules(long modelId, long id) {
        this(modelId, id, false);
    }

    /**
     * In debug mode the status filter is dropped and the draft expressions are used instead of the
     * committed ones, so a rule can be tried before it is enabled.
     */
    protected Rules(long modelId, long id, boolean isDebug) {
        this.modelId = modelId;
        this.id = id;
        this.debug = isDebug;
        // Header fields plus every segment column that registerRuleSegment or later code may read.
        String selects = "number,model,domain,sequence,entryentity.segment_name,entryentity.segment_jsexpr,entryentity.segment_commitjsexpr,entryentity.segment_scope,entryentity.segment_scopeshow,entryentity.segment_expression,entryentity.segment_expressionshow,entryentity.segment_commitexpression,entryentity.segment_ownermodel_id,entryentity.seq,entryentity.segment_isenable,ruletype";
        QFilter qFilter = new QFilter("id", "=", id);

        if (!isDebug) {
            qFilter.and("status", "=", RuleStatusEnum.ENABLE.getStatus());
        }
        try {
            // The entity name comes from the model's cached metadata, so the same rule id is
            // looked up in the entity configured for modelId.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(getMetaDataEntity(modelId),
                    selects,
                    qFilter.toArray());

            // A missing rule or one with no segment rows leaves the set empty, and isEmpty then
            // returns true.
            if (rule != null && !rule.getDynamicObjectCollection("entryentity").isEmpty()) {
                // Set before registerRuleSegment because register copies this value onto each
                // segment.
                type = rule.getInt("ruletype");
                this.domainId = rule.getLong("domain_id");
                this.seq = rule.getInt("sequence");
                this.number = rule.getString("number");
                DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
                // An unknown ruletype value maps to null here and falls back to CONFIG_CAL, which
                // routes the segments through the default branch.
                RuleTypeEnum ruleTypeEnum = Optional.ofNullable(RuleTypeEnum.getEnumFromValue(type + "")).orElseGet(() -> RuleTypeEnum.CONFIG_CAL);

                registerRuleSegment(isDebug, ruleTypeEnum, ruleSegments);
            } else {
                LOG.error("规则[" + id + "]执行内容为空。");
            }
        } catch (Exception e) {
            // The exception is logged without its stack trace and swallowed, so the caller sees an
            // instance with no segments rather than an error.
            LOG.error("查询规则[" + id + "]异常。");
        }

    }

    /**
     * 根据不同的规则类型，注册不同的规则
     */
    public final void registerRuleSegment(boolean isDebug, RuleTypeEnum ruleTypeEnum, DynamicObjectCollection ruleSegments) {
        // Each segment row becomes one Rule, and a row's content is segment_expression in debug
        // mode and segment_commitexpression otherwise. The typed branches register every row, and
        // only the default branch checks segment_isenable.
        switch (ruleTypeEnum) {
            case CONFIG_DERIVATION:
                ruleSegments.forEach(ruleSegment -> {
                    String content = isDebug ? ruleSegment.getString("segment_expression") : ruleSegment.getString("segment_commitexpression");
                    register(new RuleSegment(ruleSegment.getString("segment_name"), content, ruleSegment.getLong("segment_ownermodel_id")));
                });
                break;
            case CONFIG_SHARE:
                ruleSegments.forEach(ruleSegment -> {
                    String content = isDebug ? ruleSegment.getString("segment_expression") : ruleSegment.getString("segment_commitexpression");
                    // Share, PC-calc and config-rule segments carry the row id and row seq, which
                    // they use as identity and priority; derivation segments carry the owner model
                    // id instead.
                    register(new ShareRuleSegment(ruleSegment.getString("segment_name"), content, ruleSegment.getLong("id"), ruleSegment.getInt("seq")));
                });
                break;
            case CONFIG_PCCALC:
                ruleSegments.forEach(ruleSegment -> {
                    String content = isDebug ? ruleSegment.getString("segment_expression") : ruleSegment.getString("segment_commitexpression");
                    register(new PcCalcRuleSegment(ruleSegment.getString("segment_name"), content, ruleSegment.getLong("id"), ruleSegment.getInt("seq")));
                });
                break;
            case CONFIG_CONFIGRULE:
                ruleSegments.forEach(ruleSegment -> {
                    String content = isDebug ? ruleSegment.getString("segment_expression") : ruleSegment.getString("segment_commitexpression");
                    register(new EmrConfigRuleSegment(ruleSegment.getString("segment_name"), content, ruleSegment.getLong("id"), ruleSegment.getInt("seq")));
                });
                break;
            // Also covers CONFIG_CAL. These rules run the JS forms of the expression,
            // segment_jsexpr or segment_commitjsexpr, rather than the plain expression.
            default:
                // 跳过已禁用的规则逻辑
                ruleSegments.forEach(ruleSegment -> {
                    if (!RuleStatusEnum.RuleLogicStatusEnum.DisEnabled.getValue().equals(ruleSegment.getString("segment_isenable"))) {
                        String jsexpr = isDebug ? ruleSegment.getString("segment_jsexpr") : ruleSegment.getString("segment_commitjsexpr");
                        register(new RuleSegment(ruleSegment.getString("segment_name"), jsexpr, ruleSegment.getLong("segment_ownermodel_id"), ruleSegment.getInt("seq")));
                    }
                });
                break;
        }
    }

    /**
     * Builds a script rule from raw content, named by the current request's trace id. It is not
     * loaded from the database, so its number stays empty and getNumber falls back to a timestamp.
     */
    protected Rules(long modelId, long domainId, String content) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.id = -1L;
        // Assigned before register so the RuleScript is stamped SCRIPT and not the CONFIG_CAL
        // default.
        this.type = RuleTypeEnum.SCRIPT.getType();
        register(new RuleScript(RequestContext.getOrCreate().getTraceId(), content));
    }

    /**
     * Same as the trace-id form, but the script gets the caller's name.
     */
    protected Rules(long modelId, long domainId, String scriptName, String content) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.id = -1L;
        this.type = RuleTypeEnum.SCRIPT.getType();
        register(new RuleScript(scriptName, content));
    }


    private static String getMetaDataEntity(long modelId) {
        return EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_rule_entity");
    }

    /**
     * Reads a property as text and parses it as a JSON array. It returns null when the text is
     * empty or when reading or parsing throws, and logs the failure.
     */
    private static JSONArray parseRule(DynamicObject logic, String propertyName) {

        try {
            String json = D.s(logic.get(propertyName));

            if (StringUtils.isEmpty(json)) {
                return null;
            } else {
                return JSON.parseArray(json);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds an instance from known header values without loading or registering anything;
     * segments must be added afterwards through register.
     */
    protected Rules(long id, Long modelId, Long domainId, String number, int seq, int type) {
        this.id = id;
        this.modelId = modelId;
        this.domainId = domainId;
        this.number = number;
        this.seq = seq;
        this.type = type;
    }

    /**
     * Both RuleScript and RuleSegment get the type from the type field at the moment of the call,
     * so later calls to setType do not change segments already registered.
     */
    public final void register(Rule rule) {
        if (rule instanceof RuleScript) {
            ((RuleScript) rule).setRuleType(RuleTypeEnum.getEnumFromValue(type + ""));
        }
        if (rule instanceof RuleSegment) {
            ((RuleSegment) rule).setRuleType(RuleTypeEnum.getEnumFromValue(type + ""));
        }
        this.rules.add(rule);
    }


    /**
     * Registers each element in iteration order, with the same type stamping as the single-rule
     * form.
     */
    public void register(Collection<Rule> rules) {
        rules.forEach(this::register);
    }

    @Override
    @NotNull
    public Iterator<Rule> iterator() {
        return this.rules.iterator();
    }


    public void clear() {
        this.rules.clear();
    }


    public String getNumber() {
        // With no number, each call returns a fresh millisecond timestamp, so two calls may give
        // different values.
        if (kd.epm.epbs.common.util.StringUtils.isEmpty(this.number)) {
            return System.currentTimeMillis() + "";
        }
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public boolean isEmpty() {
        return this.rules.isEmpty();
    }


    public int getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares ids only, so two instances built by the script constructors, both with id -1,
        // are equal.
        if (o == null || getClass() != o.getClass()) return false;
        Rules other = (Rules) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }


    @Override
    public int compareTo(@NotNull Rules o) {
        // Orders by seq alone; for example, seq 1 sorts before seq 3, and two instances with the
        // same seq compare as 0 even when their ids differ.
        return Integer.compare(getSeq(), o.getSeq());
    }


    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public RuleExecutor getRuleExecutor() {
        // CONFIG_CAL goes to DefaultRuleExecutor and CONFIG_PCCALC to PcCalcRuleExecutor. Every
        // other type, including SCRIPT, SHARE, DERIVATION and CONFIGRULE, goes to
        // ScriptRuleExecutor.
        if (type == RuleTypeEnum.CONFIG_CAL.getType()) {
            return new DefaultRuleExecutor();
        } else if (type == RuleTypeEnum.CONFIG_PCCALC.getType()) {
            return new PcCalcRuleExecutor();
        } else {
            return new ScriptRuleExecutor();
        }
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
