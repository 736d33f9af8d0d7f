/*
 * Runs business rules and writes rule log rows for each rule's results. The public executeBizRules
 * overloads funnel into the list-plus-args form. That form drops empty rules and passes a
 * non-empty list to the aspect service. executeRealBizRules sorts the rules by sequence unless
 * "doNotSort" is set, then runs each rule's executor. It gathers messages from TraceLogCache and
 * ScriptDebugLogInfoUtil and inserts the log rows through LogORM. One args map is shared by every
 * rule in a run and carries keys such as "bizRuleExecCommonParam", "ruleLogType" and
 * "ruleLogTriggerId". Batch execution sends each execution parameter to a remote service as a
 * separate task on a thread pool.
 */
package kd.epm.epbs.business.rules.webapi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.aspectservice.AspectExecuteServiceFactory;
import kd.epm.epbs.business.aspectservice.AspectServiceProvider;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleParam;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfo;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfoEnum;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.ExecuteStatusEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Description 业务规则执行工具类
 */
@ApiTest(value = "业务规则执行工具类", feature = ApiTestFeatureEnum.RULE)
public class RuleExecuteServiceHelper {
    /**
     * Joined with a rule id, forms the TraceLogCache key for success messages; when that entry is
     * non-empty it replaces the normal trace map and marks the log rows as successful.
     */
    public static final String SUCC_KEY_PRE = "SUCC_";

    private static final Log LOG = LogFactory.getLog(RuleExecuteServiceHelper.class);

    public static Map<Long, String> executeBizRules(List<Rules> bizRules) {
        return executeBizRules(bizRules, new HashMap<>());
    }

    public static Map<Long, String> executeBizRules(List<Rules> bizRules, Map<String, Object> args) {
        if (CollectionUtils.isNotEmpty(bizRules)) {
            //过滤逻辑为空的规则
            List<Rules> validRules = bizRules.stream().filter(rules -> !rules.isEmpty()).collect(Collectors.toList());
            // When every rule is empty, the aspect service is skipped and the real method runs on
            // the empty list, returning an empty map; this also keeps validRules.get(0) from being
            // reached with no elements.
            if (CollectionUtils.isEmpty(validRules)) {
                return executeRealBizRules(validRules, args);
            }
            // The aspect provider is chosen from the model id of the first valid rule only.
            return (Map<Long, String>) AspectExecuteServiceFactory.getRuleExecuteService().executeWithAspectService(RuleExecuteParameter.create(validRules, args), AspectServiceProvider.getRuleServiceProvider(validRules.get(0).getModelId()));

        } else {
            return executeRealBizRules(bizRules, args);
        }
    }

    /**
     * The result holds only failures, as rule id to error message; rules that succeed or are
     * skipped have no entry. args must be non-null, and sorting reorders the caller's list in
     * place.
     */
    public static Map<Long, String> executeRealBizRules(List<Rules> bizRules, Map<String, Object> args) {
        // 返回结果
        Map<Long, String> result = new HashMap<>(16);

        // isDebug is sticky: once any executed rule is in debug mode, a later failing non-script
        // rule also aborts the run, even if that rule is not in debug mode.
        boolean isDebug = false;
        boolean throwException = false;
        if (!Boolean.TRUE.equals(args.get("doNotSort"))) {
            // Ascending by sequence number, so a rule with seq 1 runs before one with seq 5.
            bizRules.sort(Comparator.comparing(Rules::getSeq, Integer::compareTo));
        }
        for (Rules bizRule : bizRules) {
            List<DynamicObject> records = new ArrayList<>();
            // A skipped rule is not executed, but it still passes through the logging steps below.
            boolean skipRule = skipPcRule(args, bizRule);
            long starttime = System.currentTimeMillis();
            // Since only failures enter result, a rule id repeated in the list is run again after
            // a success but not after a failure.
            if (!skipRule && !result.containsKey(bizRule.getId()) && !bizRule.isEmpty()) {
                if (!isDebug) {
                    isDebug = bizRule.isDebug();
                }
                try {
                    // Tags the OLAP trace with this rule id while its executor runs.
                    OlapTraceServiceHelper.setRuleId(bizRule.getId());
                    bizRule.getRuleExecutor().execute(bizRule, args);
                    OlapTraceServiceHelper.removeRuleId();
                } catch (Exception e) {
                    LOG.error("olap operator: excute script(" + bizRule.getId() + "), result: failure, spendtime ", e);
                    // The executor formats the error message for the failure entry.
                    result.put(bizRule.getId(), bizRule.getRuleExecutor().getErrMsg(e, true));
                    // Only a non-script rule failing while debug mode is active makes the run
                    // throw after this rule's logs are saved; script rule failures are only
                    // recorded.
                    throwException = isDebug && (bizRule.getType() != RuleTypeEnum.SCRIPT.getType());
                }
            }
            // Trace messages are keyed by a model id, defaulting to an empty map when nothing was
            // traced.
            Map<Long, List<String>> resultMap = TraceLogCache.get(bizRule.getId(), HashMap::new);
            // A failure with no trace messages gets one synthetic entry under key 0 holding the
            // error text, so the failure is still logged.
            if (resultMap.isEmpty() && result.containsKey(bizRule.getId())) {
                resultMap.put(0L, Collections.singletonList(result.get(bizRule.getId())));
            }
            Map<Long, List<String>> resultSuccMap =
                    (Map<Long, List<String>>) TraceLogCache.get(SUCC_KEY_PRE + bizRule.getId());
            // A non-empty success map replaces the trace messages entirely.
            if (null != resultSuccMap && !resultSuccMap.isEmpty()) {
                resultMap = resultSuccMap;
            }
            if (!resultMap.isEmpty()) {
                // The log entity name is resolved from the rule's model, so each model writes to
                // its own rule log entity.
                String metaDataEntity = EpbsModelCacheHelper.get(bizRule.getModelId()).getMetaDataEntity("emr_rule_log");
                resultMap.forEach((k, v) -> {
                    DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
                    ruleLog.set("rule", bizRule.getId());
                    ruleLog.set("rulenumber", bizRule.getNumber());
                    if (k != bizRule.getId()) {
                        ruleLog.set("bizmodel", k);
                    }
                    // starttime is taken before the rule runs, so opdate to endtime spans the
                    // execution and the logging work.
                    ruleLog.set("opdate", starttime);
                    ruleLog.set("endtime", System.currentTimeMillis());
                    // A success map forces SUCCESS on every row; otherwise the status follows
                    // whether the rule is in the failure result.
                    if (null != resultSuccMap && !resultSuccMap.isEmpty()) {
                        ruleLog.set("executestatus", ExecuteStatusEnum.SUCCESS.getIndex());
                    } else {
                        ruleLog.set("executestatus", result.containsKey(bizRule.getId()) ?
                                ExecuteStatusEnum.FAILED.getIndex() : ExecuteStatusEnum.SUCCESS.getIndex());
                    }
                    // 设置规则执行人员
                    ruleLog.set("username", getUserName());
                    // 全局环境参数
                    ruleLog.set("param", GZIPUtils.zipAndBase64(getExecuteParam(bizRule.getModelId(), args)));
                    Object logType = args.get("ruleLogType");
                    if (logType != null) {
                        RuleLogTypeEnum type = (RuleLogTypeEnum) logType;
                        ruleLog.set("type", type.getValue());
                        ruleLog.set("triggerid", args.get("ruleLogTriggerId"));
                    }
                    // Debug log info is looked up by the map key as a string.
                    List<BizRuleDebugLogInfo> infos = ScriptDebugLogInfoUtil.getLogInfo(k + "");
                    String messageDesc = "";
                    if (CollectionUtils.isNotEmpty(infos)) {
                        messageDesc = infos.stream()
                                .filter(bizRuleDebugLogInfo -> {
                                    // Non-debug rules keep only LOG-level entries; debug rules
                                    // keep every level.
                                    if (!bizRule.isDebug()) {
                                        return bizRuleDebugLogInfo.getLevel() == BizRuleDebugLogInfoEnum.LOG;
                                    } else {
                                        return true;
                                    }
                                })
                                .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(System.lineSeparator()));
                    }
                    // Debug messages come first: messageDesc "A" with trace lines ["B","C"] gives
                    // "A", "B", "C" on separate lines.
                    String opDesc = String.join(System.lineSeparator(), v);
                    if (StringUtils.isEmpty(opDesc)) {
                        opDesc = messageDesc;
                    } else if (StringUtils.isNotEmpty(messageDesc)) {
                        opDesc = messageDesc + System.lineSeparator() + opDesc;
                    }
                    if (StringUtils.isNotEmpty(opDesc)) {
                        // Capped at 2000 characters; a 2500-character description keeps its first
                        // 2000.
                        ruleLog.set("opdesc", opDesc.length() < 2000 ? opDesc : opDesc.substring(0, 2000));
                    }
                    records.add(ruleLog);
                });
            }
            // Rows are inserted once per rule, before any abort, so the failing rule's log is
            // kept.
            LogORM.create().insert(records);
            // Throwing here stops the loop, so later rules are neither run nor logged.
            if (throwException) {
                throw new KDBizException(CommonErrorCode.RULE_EXECUTE_ERROR.create(), new Object[0]);
            }
        }
        return result;
    }

    /**
     * Returns the common parameters as JSON of RuleParam items, or null when args has no common
     * parameter.
     */
    private static String getExecuteParam(Long modelId, Map<String, Object> args) {
        if (args != null && args.get("bizRuleExecCommonParam") != null) {
            BizRuleExecParam.BizRuleExecCommonParam param = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
            Map<String, List<Pair<Long, String>>> ruleParams = new HashMap<>(16);
            for (Map.Entry<String, Pair<Long, String>> kv : param.getParams().entrySet()) {
                // Each single pair is wrapped in a list to fit the shape convertToRuleParam
                // expects.
                ruleParams.put(kv.getKey(), Lists.newArrayList(kv.getValue()));
            }
            return SerializationUtils.toJsonString(convertToRuleParam(modelId, ruleParams));
        }
        return null;
    }

    /**
     * desc: 针对 批量配置计算 规则的处理,根据 所选组织的默认币别 和 所选币别是否相等的情况，来进行自动过滤处理。如果相等，直接返回
     * true，跳过当前规则的执行；
     **/
    private static boolean skipPcRule(Map<String, Object> args, Rules bizRule) {
        // Applies only to batch configuration calculation rules; every other type is never
        // skipped.
        if (bizRule.getType() == RuleTypeEnum.CONFIG_PCCALC.getType()) {
            BizRuleExecParam.BizRuleExecCommonParam commonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
            if (commonParam != null) {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(bizRule.getModelId());
                // 获取 组织和 币别 数字
                Long entityId = null;
                String entityDimNumber = null;
                String currencyNumber = null;
                for(Map.Entry<String, Pair<Long, String>> entry : commonParam.getParams().entrySet()){
                    String k = entry.getKey();
                    Pair<Long, String> v = entry.getValue();
                    DimTypeEnum dimTypeEnum = epbsModelCache.getDimension(k).getDimType().getDimTypeEnum();
                    // The first entry of Entity type and the first of Currency type win; the
                    // entity contributes its id (p1), the currency its number (p2).
                    if(entityId == null && dimTypeEnum == DimTypeEnum.Entity) {
                        entityId = v.p1;
                        entityDimNumber = k;
                    }
                    if (currencyNumber == null && dimTypeEnum == DimTypeEnum.Currency) {
                        currencyNumber = v.p2;
                    }
                }
                // Both values must be found; otherwise the rule runs normally.
                if (entityId != null && currencyNumber != null) {
                    String defaultCurrencyNumber = EpbsMemberCacheHelper.get(bizRule.getModelId(), entityDimNumber)
                            .getMember(entityId).getDefCurrencyBean().getNumber();
                    // 如果 指定的币别 和 组织 默认币别 相等，跳过当前规则的执行
                    if (currencyNumber.equals(defaultCurrencyNumber)) {
                        // The skip reason is recorded against the rule id with key 0 before
                        // returning.
                        String msg = String.format(ResManager.loadKDString("指定的组织%1$s中默认币和指定的币种%2$s一致，跳过折算处理。", "RuleExecuteServiceHelper_2", "epm-epbs-business", new Object[0]), entityId, currencyNumber);
                        RuleUtil.doExecuteLog(msg, bizRule.getId(), 0L);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calls for a single rule with no args mark their logs as RULE_DEBUG.
     */
    public static Map<Long, String> executeBizRules(Rules bizRule) {
        Map<String, Object> params = new HashMap<>();
        params.put("ruleLogType", RuleLogTypeEnum.RULE_DEBUG);
        return executeBizRules(bizRule, params);
    }

    public static Map<Long, String> executeBizRules(Rules bizRule, Map<String, Object> args) {
        return executeBizRules(Collections.singletonList(bizRule), args);
    }

    /**
     * Wraps the built script in a rule for the builder's model and business domain; without
     * builder args it takes the RULE_DEBUG path.
     */
    public static Map<Long, String> executeBizRuleScript(RuleScriptBuilder ruleScriptBuilder) {
        String script = ruleScriptBuilder.buildScript();
        Rules bizRule = RuleUtil.createRuleScript(ruleScriptBuilder.getModelId(),
                ruleScriptBuilder.getBizDomainId(), script);
        if (Objects.nonNull(ruleScriptBuilder.getArgs())) {
            return executeBizRules(bizRule, ruleScriptBuilder.getArgs());
        } else {
            return executeBizRules(bizRule);
        }
    }

    /**
     * Writes one TASK_PARAM row keyed by the task id; the param JSON is stored as is, unlike rule
     * run rows, which zip and Base64 it. Nothing is written when no key maps to a dimension.
     */
    public static void saveRuleTaskParamLog(long modelId, long taskId, Map<String, List<Pair<Long, String>>> params) {
        List<RuleParam> ruleParams = convertToRuleParam(modelId, params);
        if (CollectionUtils.isEmpty(ruleParams)) {
            return;
        }
        String metaDataEntity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("emr_rule_log");
        DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
        ruleLog.set("triggerid", taskId);
        ruleLog.set("param", SerializationUtils.toJsonString(ruleParams));
        long currentTimeMillis = System.currentTimeMillis();
        ruleLog.set("opdate", currentTimeMillis);
        ruleLog.set("endtime", currentTimeMillis);
        ruleLog.set("type", RuleLogTypeEnum.TASK_PARAM.getValue());
        ruleLog.set("executestatus", ExecuteStatusEnum.SUCCESS.getIndex());
        ruleLog.set("username", getUserName());
        LogORM.create().insert(Collections.singletonList(ruleLog));
    }

    /**
     * Reads the current user's name from the cached user entity, giving an empty string when no
     * user is found.
     */
    private static String getUserName() {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("id", "=", currUserId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter});
        return dynamicObject != null ? dynamicObject.getString("name") : "";
    }

    /**
     * Keys not found as dimensions in the model are dropped; for the rest only each pair's id (p1)
     * is kept.
     */
    public static List<RuleParam> convertToRuleParam(long modelId, Map<String, List<Pair<Long, String>>> params) {
        if (MapUtils.isEmpty(params)) {
            return Collections.emptyList();
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        return params.entrySet().stream().map(kv -> {
            DimensionBean dimension = epbsModelCache.getDimension(kv.getKey());
            if (dimension != null) {
                return new RuleParam(dimension.getId(), kv.getValue().stream().map(e -> e.p1).collect(Collectors.toList()));
            }
            return null;

        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A parse failure is logged and gives an empty list instead of an exception.
     */
    public static List<RuleParam> serializeRuleParam(String param) {
        try {
            return SerializationUtils.fromJsonStringToList(param, RuleParam.class);
        } catch (Exception e) {
            LOG.error("参数转换出错，可以忽略。param=" + param, e);
            return Collections.emptyList();
        }
    }

    /**
     * 批量执行业务规则
     *
     * @param params        规则执行请求参数
     * @param executeParams 执行参数
     * @return 每组执行参数的非空执行结果
     */
    public static List<Map<Long, String>> executeBizRules(List<RuleExecuteRequestParam> params, List<BizRuleExecParam> executeParams) {
        // An empty rule list returns an empty result, but an empty parameter list is an error.
        if (params.isEmpty()) {
            LOG.warn("没有需要执行的规则内容");
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(executeParams)) {
            throw new KDBizException(ResManager.loadKDString("执行参数不允许为空", "RuleExecuteServiceHelper_3", "epm-epbs-business", new Object[0]));
        }

        // Synchronized because tasks add results concurrently; the order follows task completion,
        // not executeParams order.
        List<Map<Long, String>> resultList = Collections.synchronizedList(new ArrayList<>());
        List<Runnable> tasks = new ArrayList<>(executeParams.size());
        for (BizRuleExecParam executeParam : executeParams) {
            // Each task sends the whole rule request plus one execution parameter to the remote
            // rule service; copying into a LinkedHashMap keeps the returned entry order.
            tasks.add(() -> {
                // 返回结果
                Map<Long, String> perExecuteParamResult =
                        new LinkedHashMap<>((Map<? extends Long, ? extends String>) DispatchUtils
                                .invokeEmrService("RuleExecuteMsService", "executeBizRules", params, executeParam));
                if (!perExecuteParamResult.isEmpty()) {
                    resultList.add(perExecuteParamResult);
                }
            });
        }
        // Tasks run on the rule-execute pool, and resultList is returned once batchExecute4Await
        // returns.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_RULE_EXECUTE_POOLS).batchExecute4Await(tasks);
        return resultList;
    }

    /**
     * Turns the execution parameter into the args map that the list-based overload expects.
     */
    public static Map<Long, String> executeBizRules(List<Rules> rules, BizRuleExecParam execParam) {
        return executeBizRules(rules, execParam.toMap());
    }

}
