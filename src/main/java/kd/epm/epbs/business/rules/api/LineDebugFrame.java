/*
 * Turns the engine's line-change events into data-trace records for a rule run started by
 * AbstractRulesEngine. Events count only while a debugId is in ThreadCache and the event comes
 * from the rule's own script. Then onLineChange checks whether a change is pending under
 * RuleDataChanged. If one is, it builds a record holding that change and the rule lines run since
 * the previous event, appends it to the RuleDataValueMap list the engine saves, and clears the
 * pending change. The other callbacks do nothing.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.datatrace.model.RuleTraceDesc;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

public class LineDebugFrame implements DebugFrame {

    private static final Log LOG = LogFactory.getLog(LineDebugFrame.class);

    private String sourceName;

    public LineDebugFrame(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public void onEnter(Context context, Scriptable activation, Scriptable thisObj, Object[] args) {
    }

    @Override
    public void onLineChange(Context context, int lineNumber) {
        if(ThreadCache.get("debugId")==null){
            return;
        }
        // Lines of the library and global-function scripts are not lines of the rule.
        if (!sourceName.equals(ThreadCache.get("sourceName"))) {
            return;
        }

        List<String> lines = (List<String>) ThreadCache.get("debugLines");
        Object content = ThreadCache.get("RuleDataChanged");
        Object debugLineNumber = ThreadCache.get("debugLineNumber");
        // Nothing is recorded until a change is pending and an earlier line has been seen; the
        // first event of a run only sets debugLineNumber.
        if (content != null && debugLineNumber != null) {
            int last = (int) debugLineNumber;
            StringJoiner sj = new StringJoiner("\n");
            for (int i = last; i < lineNumber; i++) {
                String lineContent = lines.get(i-1);
                if (!lineContent.isEmpty() && !lineContent.trim().startsWith("//")) {
                    sj.add(lineContent);
                }
            }
            // Clearing the pending change makes each change recorded only once.
            ThreadCache.remove("RuleDataChanged");
            List<Map<String, Object>> list = (List<Map<String, Object>>) ThreadCache.get("RuleDataValueMap",() -> {
                return new ArrayList<Map<String, Object>>(10);
            });
            Map<String, Object> valMap = new HashMap<>(16);
            valMap.put("opname", EventTypeEnum.C1.getEventName());
            RuleTraceDesc ruleTraceDesc = DataTraceUtils.getRuleTraceDesc(content);
            ruleTraceDesc.setCode(sj.toString());
            // The row number is the line where the recorded span of code began.
            ruleTraceDesc.setRowNum(last);



            valMap.put("opdesc", JSONUtils.toJson(ruleTraceDesc));
            valMap.put("traceid", RequestContext.get().getTraceId());
            valMap.put("eventtype", EventTypeEnum.C1.getType());
            valMap.put("eventsourceid", OlapTraceServiceHelper.getRuleId());
            valMap.put("opdate", new Date());
            // A CommandInfo with extended properties is stored by its traceId; any other change is
            // stored as the object itself.
            if (content instanceof CommandInfo&& (((CommandInfo)content).getExtProperties() != null)) {
                valMap.put("olaptraceid",((CommandInfo)content).getExtProperties().get("traceId"));
            }else{
                valMap.put("RuleDataObject",content);
            }
            valMap.put("bean", ThreadCache.get("RuleDataModelBean"));

            // The list is put back under RuleDataValueMap so the engine finds it in its finally
            // block after the run.
            ThreadCache.put("RuleDataValueMap", list);
            list.add(valMap);
        }
        // Updated on every accepted event, so the next record's code starts at the line just
        // reported.
        ThreadCache.put("debugLineNumber",lineNumber);
    }

    @Override
    public void onExceptionThrown(Context context, Throwable throwable) {
    }

    @Override
    public void onExit(Context context, boolean byThrow, Object resultOrException) {
    }

    @Override
    public void onDebuggerStatement(Context context) {
    }
}
