/*
 * Records OLAP trace data for the current thread in OlapTraceLogCache so that it is later saved as
 * operation logs. The setTraceLog overloads register unique ids in one map under a fixed key and
 * collect UI operation names under a trace-scoped key. For a CommandInfo, the unique id is also
 * written into the command's ext properties. setTraceOpInfo stores operation type, target and
 * target number keyed by trace id or unique id, merging into any earlier entry. A rule id held in
 * the cache makes each command get a fresh unique id. Getters read these entries back, and isTrace
 * reports whether parameter P004 switches tracing on.
 */
package kd.epm.epbs.business.log.trace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;

@ApiTest(value = "多维追溯日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapTraceServiceHelper {

    /**
     * Key of the unique-id map; unlike the other keys it gets no trace id appended.
     */
    public static final String TraceOlapCache = "toc";
    public static final String TraceOpCache = "topc";

    public static final String TraceId = "traceId";

    public static final String ComCommand = "00000000";

    public static final String RuleId = "ruleid";

    public static final String Uniqueid = "uniqueid";

    /**
     * Prefix followed by a trace id or a unique id, e.g. "tooic42".
     */
    public static final String TraceOlapOpInfoCache = "tooic";

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象、操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,
            @ApiTestParam("操作对象") IOlapOpTarget opTarget,
            @ApiTestParam("操作对象记录编码") String opTargetNum) {
        setTraceOpInfo(null, opType, opTarget, opTargetNum);
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象、操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("唯一键") Long uniqueId, @ApiTestParam("操作") IOlapOpType opType,
            @ApiTestParam("操作对象") IOlapOpTarget opTarget,
            @ApiTestParam("操作对象记录编码") String opTargetNum) {
        String key = getOlapOpInfoCacheKey(uniqueId == null ? RequestContext.get().getTraceId() : uniqueId + "");
        // The first call for a key creates the entry; with a unique id the same object is also
        // stored under the trace-id key, if free, so the fallback in saveBeforeDestoryCache sees
        // it and later updates reach both keys.
        if (!OlapTraceLogCache.exists(key)) {
            OlapTraceLog olapTraceLog = new OlapTraceLog(opType, opTarget, opTargetNum);
            OlapTraceLogCache.put(key, olapTraceLog);
            if (uniqueId != null) {
                // 同时按当前traceId缓存一份（若尚未缓存）
                String olapOpInfoCacheKey = getOlapOpInfoCacheKey(RequestContext.get());
                if (!OlapTraceLogCache.exists(olapOpInfoCacheKey)) {
                    OlapTraceLogCache.put(olapOpInfoCacheKey, olapTraceLog);
                }
            }
        } else {
            OlapTraceLog traceLog = (OlapTraceLog) OlapTraceLogCache.get(key);
            // Later calls merge: only non-null type or target and non-empty number overwrite, so
            // setTraceOpInfo(opTargetNum) keeps an earlier type and target.
            if (Objects.nonNull(traceLog.getOlapOpInfo())) {
                if (Objects.nonNull(opType)) {
                    traceLog.getOlapOpInfo().setOpType(opType);
                }
                if (Objects.nonNull(opTarget)) {
                    traceLog.getOlapOpInfo().setOpTarget(opTarget);
                }
                if (StringUtils.isNotEmpty(opTargetNum)) {
                    traceLog.getOlapOpInfo().setOpTargetNum(opTargetNum);
                }
            } else {
                traceLog.setOlapOpInfo(new OlapOpInfo(opType, opTarget, opTargetNum));
            }
        }
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,
            @ApiTestParam("操作对象") IOlapOpTarget opTarget) {
        setTraceOpInfo(opType, opTarget, null);
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作对象记录编码") String opTargetNum) {
        setTraceOpInfo(null, null, opTargetNum);
    }

    @ApiTestMethod(value = "缓存追溯日志唯一标识", test = false)
    public static void setTraceLog(@ApiTestParam("日志唯一标识") Long uniqueId,
            @ApiTestParam("日志业务扩展信息") String extInfo) {
        OlapTraceLog traceLog = new OlapTraceLog();
        traceLog.setUniqueId(uniqueId);
        traceLog.setExtInfo(extInfo);
        // The stack summary is taken here so the saved detail shows the calling application code.
        traceLog.setThreadTrace(getThreadTrace());
        cacheOlapTraceLog(traceLog);
    }

    public static void setTraceLog(@ApiTestParam("多维指令") CommandInfo commandInfo) {
        // The map is created when absent so the unique id can be attached to the command.
        if (Objects.isNull(commandInfo.getExtProperties())) {
            commandInfo.setExtProperties(new HashMap<>());
        }
        Long ruleId = getRuleId();
        String uniqueid;
        // 规则执行时每次生成新的唯一标识，否则复用缓存中的唯一标识
        if (Objects.nonNull(ruleId)) {
            uniqueid = String.valueOf(GlobalIdUtil.genGlobalLongId());
        } else {
            uniqueid = TraceLogCache.get(OlapTraceServiceHelper.Uniqueid, () -> String.valueOf(GlobalIdUtil.genGlobalLongId()));
        }
        // Stored under "traceId" so the command carries the id of its log record.
        commandInfo.getExtProperties().put(TraceId, uniqueid);
        setTraceLog(Long.parseLong(uniqueid), Objects.nonNull(ruleId) ? ruleId.toString() : null);
    }

    @ApiTestMethod(value = "缓存界面操作日志集合", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志集合") List<AppLogInfo> applogInfos) {
        if (CollectionUtils.isEmpty(applogInfos)) {
            return;
        }
        applogInfos.forEach(OlapTraceServiceHelper::setTraceLog);
    }

    @ApiTestMethod(value = "缓存界面操作日志", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志") AppLogInfo applogInfo) {
        if (Objects.isNull(applogInfo)) {
            return;
        }
        String key = getOpCacheKey(RequestContext.get());
        TraceOpLog log = new TraceOpLog();
        // Later operations in the same request are appended, e.g. "Submit" after "Save" gives the
        // first description followed by ";Submit".
        if (OlapTraceLogCache.exists(key)) {
            TraceOpLog info = (TraceOpLog) OlapTraceLogCache.get(key);
            info.setOpdesc(info.getOpdesc() + ";" + applogInfo.getOpName());
            log = info;
        } else {
            String opDescription = OperationLogUtil.getOpDescription(applogInfo);
            log.setOpname(applogInfo.getOpName());
            log.setOpdesc(opDescription);
            log.setOpdate(applogInfo.getOpTime());
        }
        OlapTraceLogCache.put(key, log);
    }

    private static void cacheOlapTraceLog(OlapTraceLog traceLog) {
        Map<Long, OlapTraceLog> olapCacheMap = getOlapCacheMap();
        if (Objects.isNull(traceLog)) {
            traceLog = new OlapTraceLog();
        }
        // An entry without an id is keyed by the request trace id converted from hex.
        if (IDUtils.isNull(traceLog.getUniqueId())) {
            traceLog.setUniqueId(TraceIdUtil.hexToId(RequestContext.get().getTraceId()));
        }
        // The first entry per unique id is kept; a later one only fills thread trace and ext info
        // when the stored entry has no thread trace.
        OlapTraceLog olapTraceLog = olapCacheMap.get(traceLog.getUniqueId());
        if (olapTraceLog == null) {
            olapCacheMap.put(traceLog.getUniqueId(), traceLog);
        } else if (Objects.nonNull(traceLog) && Objects.isNull(olapTraceLog.getThreadTrace())) {
            olapTraceLog.setThreadTrace(traceLog.getThreadTrace());
            olapTraceLog.setExtInfo(traceLog.getExtInfo());
        }
    }

    protected static Map<Long, OlapTraceLog> getOlapCacheMap() {
        String key = getOlapCacheKey(RequestContext.get());
        // The map is created and stored on first use, so this never returns null.
        return OlapTraceLogCache.get(key, ConcurrentHashMap::new);
    }

    /**
     * The context is not used; the key is the same in every cache.
     */
    static String getOlapCacheKey(RequestContext ctx) {
        return OlapTraceServiceHelper.TraceOlapCache;
    }

    static String getOpCacheKey(RequestContext ctx) {
        return OlapTraceServiceHelper.TraceOpCache + ctx.getTraceId();
    }

    static String getOlapOpInfoCacheKey(RequestContext ctx) {
        return getOlapOpInfoCacheKey(ctx.getTraceId());
    }

    static String getOlapOpInfoCacheKey(String id) {
        return OlapTraceServiceHelper.TraceOlapOpInfoCache + id;
    }

    /**
     * 获取执行轨迹
     *
     * @return 返回执行轨迹
     */
    private static String getThreadTrace() {
        StringBuilder traceInfo = new StringBuilder(500);
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        String appPackagePath = "";
        int size = stackTraces.length;
        // Index 0 is Thread.getStackTrace and index 1 is this method; frames naming this class are
        // skipped as well.
        for (int i = 2; i < size; i++) {
            String msg = stackTraces[i].toString();
            if (msg.contains(OlapTraceServiceHelper.class.getSimpleName())) {
                continue;
            }
            if (StringUtils.isEmpty(appPackagePath)) {
                // The prefix comes from the first frame outside this class: text up to the first
                // '.' at index 3 or later, e.g. "kd.epm.x.Y.m(Y.java:10)" gives "kd.epm.".
                appPackagePath = msg.substring(0, msg.indexOf(".", 3) + 1);
            }
            if (msg.contains(appPackagePath)) {
                String[] parts = msg.split("\\.");
                // Keeps the last two dot-separated parts, so the example above becomes
                // "m(Y.java:10)".
                msg = parts[parts.length - 2] + "." + parts[parts.length - 1];
                traceInfo.append(i == 0 ? msg : "  " + msg);
                if (i < size - 1) {
                    traceInfo.append("\n");
                }
                // The check runs after appending, so the result can run slightly past 500
                // characters.
                if (traceInfo.length() > 500) {
                    break;
                }
            }
        }
        return traceInfo.toString();
    }

    @ApiTestMethod("追溯日志是否开启（参数：P004）")
    public static boolean isTrace() {
        return ParamSettingServiceHelper.getBoolean(0L, "P004");
    }

    public static OlapOpInfo getOlapOpInfo() {
        OlapTraceLog traceOpInfo = (OlapTraceLog) OlapTraceLogCache
                .get(OlapTraceServiceHelper.getOlapOpInfoCacheKey(RequestContext.get()));
        return Objects.nonNull(traceOpInfo) ? traceOpInfo.getOlapOpInfo() : null;
    }

    public static Long getOlapTraceId() {
        Map<Long, OlapTraceLog> olapCacheMap =  getOlapCacheMap();
        if (Objects.isNull(olapCacheMap) || olapCacheMap.isEmpty()) {
            return null;
        }
        // Returns the id of whichever entry the map iterates first; the emptiness check keeps
        // get() from throwing. Calling this also creates the map when absent.
        return olapCacheMap.values().stream().findFirst().get().getUniqueId();
    }

    /**
     * 设置规则id
     * @param ruleId ruleId
     */
    public static void setRuleId(Long ruleId){
        // While set, setTraceLog(CommandInfo) generates a new unique id per command; a null id
        // cannot be stored in the map, so use removeRuleId to clear it.
        OlapTraceLogCache.put(RuleId,ruleId);
    }

    /**
     * 移除规则id
     */
    public static void removeRuleId(){
        OlapTraceLogCache.remove(RuleId);
    }

    /**
     * 获取规则id
     */
    public static Long getRuleId(){
        return (Long) OlapTraceLogCache.get(RuleId);
    }
}
