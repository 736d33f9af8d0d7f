package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * Helpers of the rule engine.
 */
public class RuleUtil {

    private static final String MEASURE_KEY_DIM = "Metric";

    /** The innermost cause of an exception. */
    public static Throwable getBottomEx(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    /** The dimension that holds the measures of a business model. */
    public static String getMeasureKeyDim(BizModelBean bizModelBean) {
        return MEASURE_KEY_DIM;
    }

    /** "dim.member" (or "dim@member") split at the first separator into two parts. */
    public static String[] splitStr(String str) {
        int dot = str.indexOf('.');
        int at = str.indexOf('@');
        int i = dot < 0 ? at : (at < 0 ? dot : Math.min(dot, at));
        if (i < 0) {
            return new String[]{str.trim(), ""};
        }
        return new String[]{str.substring(0, i).trim(), str.substring(i + 1).trim()};
    }

    /** An ad hoc script rule on a model and business domain. */
    public static Rules createRuleScript(long modelId, long domainId, String script) {
        return new Rules(modelId, domainId, script) {
            private static final long serialVersionUID = 1L;
        };
    }

    /**
     * The inverse of BizRuleExecParam.toMap: reads the same keys back into a parameter. Missing
     * keys leave the defaults.
     */
    public static BizRuleExecParam map2BizRuleExecParam(Map<String, Object> args) {
        BizRuleExecParam param = new BizRuleExecParam();
        if (args == null) {
            return param;
        }
        param.addCommonParamPair((BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam"));
        param.addMergeCommonParamPair((BizRuleExecParam.BizRuleMergeCommonParam) args.get("bizRuleExecMergeCommonParam"));
        param.setEventType((EventTypeEnum) args.get("ruleEventType"));
        param.setRuleLogType((RuleLogTypeEnum) args.get("ruleLogType"));
        Object triggerId = args.get("ruleLogTriggerId");
        param.setTriggerId(triggerId == null ? null : Long.valueOf(triggerId.toString()));
        param.setNotSort(Boolean.TRUE.equals(args.get("doNotSort")));
        Object taskId = args.get("execTaskId");
        param.setExecTaskId(taskId == null ? null : taskId.toString());
        Object size = args.get("paramSize");
        param.setParamSize(size == null ? 0 : Integer.valueOf(size.toString()));
        return param;
    }

    /**
     * The global functions of a model and business domain (entity epbs_rule_globalfunction, field
     * "content"), joined in sequence order; null when there are none.
     */
    public static String getGlobalFunction(long modelId, long domainId) {
        QFilter filter = new QFilter("model", "=", modelId).and("domain", "=", domainId);
        StringJoiner sj = new StringJoiner("\n");
        for (DynamicObject row : QueryServiceHelper.query("epbs_rule_globalfunction", "content", filter.toArray(), "sequence")) {
            String content = row.getString("content");
            if (content != null && !content.isEmpty()) {
                sj.add(content);
            }
        }
        return sj.length() == 0 ? null : sj.toString();
    }

    /** Saves the data changes LineDebugFrame tied to rule lines. */
    public static void saveDataTraceLog(List<Map<String, Object>> list, ComputingContext ctx) {
        DataTraceHelper.saveDataTraceLog(list);
    }

    /** Adds a message to the rule's trace log under key (a business model id, or 0). */
    public static void doExecuteLog(String msg, long ruleId, long key) {
        Map<Long, List<String>> log = TraceLogCache.get(ruleId, LinkedHashMap::new);
        log.computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
    }
}
