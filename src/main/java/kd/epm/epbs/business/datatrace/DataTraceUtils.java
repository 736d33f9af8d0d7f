/*
 * Builds trace data from OLAP commands and save information. getRuleTraceDesc turns the first
 * computing command of a batch into a readable scope and expression list. getTraceLogInfo turns a
 * batch of create/delete requests plus an RdSaveComInfo into log-row maps, each built by
 * getValMap. getTraceInfoParam copies the same save information into a TraceInfoParam.
 */
package kd.epm.epbs.business.datatrace;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.IExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.RuleTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

public class DataTraceUtils {

    private static final Log LOG = LogFactory.getLog(DataTraceUtils.class);

    /**
     * Only the first command of the first level is read, and it is cast to ComputingCommandInfo,
     * so another command type throws ClassCastException. Any other input, or an empty level or
     * command list, returns an empty RuleTraceDesc.
     */
    public static RuleTraceDesc getRuleTraceDesc(Object object) {
        RuleTraceDesc ruleTraceDesc = new RuleTraceDesc();
        if (object instanceof BatchCommandInfo) {
            BatchCommandInfo bci = (BatchCommandInfo) object;
            List<Level> levels = bci.getLevels();
            if (!levels.isEmpty()) {
                Level level = levels.get(0);
                List<CommandInfo> commands = level.getCommands();
                if (!commands.isEmpty()) {
                    ComputingCommandInfo commandInfo = (ComputingCommandInfo) commands.get(0);
                    List<DimensionFilterItem> filter = commandInfo.getFilter();
                    List<IExpressionItem> expressionItems = commandInfo.getExpressionItems();
                    // Each expression item is cast to AbstractLambdaExpressionItem and rendered as
                    // "left=expression".
                    String[] array = expressionItems.stream()
                            .map(expressionItem -> {
                                AbstractLambdaExpressionItem lambdaItem = (AbstractLambdaExpressionItem)expressionItem;
                                return lambdaItem.getExpressLeft() + "=" + lambdaItem.getExpression();
                            })
                            .toArray(String[]::new);

                    // Each filter with values becomes one scope line, so the lines are joined by
                    // newlines.
                    StringJoiner sj = new StringJoiner("\n");
                    for (DimensionFilterItem item : filter) {
                        List<String> values = item.getValues();
                        if (!values.isEmpty()) {
                            // Only the first five values are shown, so a filter Entity with values
                            // A to G yields "Entity.in(A,B,C,D,E)". subList returns a view, so the
                            // filter's own list is not shortened.
                            if (values.size() > 5) {
                                values = values.subList(0, 5);
                            }
                            String valueStr = Joiner.on(",").join(values);
                            sj.add(item.getName() + ".in(" + valueStr + ")");
                        }
                    }

                    ruleTraceDesc.setScope(sj.toString());
                    ruleTraceDesc.setExps(array);
                }
            }
        } else if (object instanceof SaveCommandInfo) {
            LOG.warn("getRuleTraceDesc received SaveCommandInfo, scope/exps will not be extracted. Consider implementing SaveCommandInfo branch for script rule trace. objectClass={}",
                    object.getClass().getName());
        }


        return ruleTraceDesc;

    }

    /**
     * The flags limit output to one delete map and one create map, however many requests carry
     * each action. One more map is added when update fields exist, so at most three maps come
     * back. Their order follows the first appearance of each action: requests D, C, D give
     * [delete, create].
     */
    public static List<Map<String, Object>> getTraceLogInfo(List<EPDMCUDRequest> request, RdSaveComInfo rdSaveComInfo) {

        List<Map<String, Object>> traceLogs = new ArrayList<>(10);

        boolean dleAction = false;
        boolean addAction = false;
        for (EPDMCUDRequest req : request) {
            if (!dleAction && "D".equals(req.getAction())) {
                Map<String, Object> valMap = getValMap(rdSaveComInfo);
                traceLogs.add(valMap);
                dleAction = true;
            }
            if (!addAction && "C".equals(req.getAction())) {
                Map<String, Object> valMap = getValMap(rdSaveComInfo);
                // Only the create map carries an id, converted from the log id.
                valMap.put("id", LongUtil.toLong(rdSaveComInfo.getLogId()));
                traceLogs.add(valMap);
                addAction = true;
            }
        }

        // This entry depends only on the update-field map, so it is added even when the request
        // list is empty.
        if (rdSaveComInfo.getUpdateFieldMap() != null && !rdSaveComInfo.getUpdateFieldMap().isEmpty()) {
            Map<String, Object> fieldsValMap = getValMap(rdSaveComInfo);
            fieldsValMap.put("fieldsMap", rdSaveComInfo.getUpdateFieldMap());
            traceLogs.add(fieldsValMap);
        }

        return traceLogs;
    }

    /**
     * Each call returns a new map stamped with the current time. getEventTypeEnum() must not be
     * null here, or the getType() call throws NullPointerException.
     */
    private static Map<String, Object> getValMap(RdSaveComInfo rdSaveComInfo) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put("opname", rdSaveComInfo.getOpName());
        valMap.put("eventtype",
                rdSaveComInfo.getEventTypeEnum().getType());
        valMap.put("eventsourceid", rdSaveComInfo.getSourceId());
        valMap.put("opdate", new Date());

        // opdesc is stored as JSON and only when present, so the key is absent otherwise.
        if (rdSaveComInfo.getOpDesc() != null) {
            valMap.put("opdesc", JSONUtils.toJson(rdSaveComInfo.getOpDesc()));
        }
        return valMap;
    }

    public static TraceInfoParam getTraceInfoParam(RdSaveComInfo saveComInfo) {
        // Without an event type no parameter can be built, so callers receive null and must check
        // for it.
        if (saveComInfo.getEventTypeEnum() == null) {
            return null;
        }
        TraceInfoParam param = new TraceInfoParam(saveComInfo.getEventTypeEnum());
        param.setOpName(saveComInfo.getOpName());
        param.setUpdateFieldMap(saveComInfo.getUpdateFieldMap());
        param.setSourceId(saveComInfo.getSourceId());
        if (saveComInfo.getOpDesc() != null) {
            param.setOpDesc(saveComInfo.getOpDesc());
        }

        return param;
    }


}
