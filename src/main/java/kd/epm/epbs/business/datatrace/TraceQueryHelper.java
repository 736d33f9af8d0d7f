package kd.epm.epbs.business.datatrace;

import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * Query-side helper for data source trace.
 * Trace log detail is read via {@link AbstractTraceHelper#queryOlapTraceDetail(long, String, Map, long)}.
 */
public class TraceQueryHelper extends AbstractTraceHelper {

    private static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(true, TraceQueryHelper.class);

    private static final String TRACER_TYPE = "OLAP";

    private static final String OLAP_QUERY = "DataTrace_Query";

    private static final String AUDIT_NAME = "epm_olap_datatrace";

    private TraceQueryHelper() {
    }

    /**
     * Query trace info for the frontend without a known trace id.
     *
     * @param modelId    model id
     * @param cube       cube name
     * @param dimMap     dimension-member filter
     * @param periodView period view identifier
     * @param sourceType the event type determined by the rule tracer
     * @return populated TraceInfo for the frontend
     */
    public static TraceInfo queryTraceInfo(long modelId, String cube, Map<String, String> dimMap, long periodView, EventTypeEnum sourceType) {
        return queryTraceInfo(modelId, cube, dimMap, periodView, sourceType, null);
    }

    /**
     * Query trace info for the frontend, optionally via a known traceId.
     * When sourceType is null, U0 or D7, the event type and details are read from the trace log
     * located by the dimension members. Otherwise a TraceInfo with sourceType is returned, filled
     * from the trace log detail when the event type needs it (by traceId when given).
     *
     * @param modelId    model id
     * @param cube       cube name
     * @param dimMap     dimension-member filter
     * @param periodView period view identifier
     * @param sourceType event type determined by the rule tracer
     * @param traceId    optional direct trace detail id
     * @return populated TraceInfo for the frontend
     */
    public static TraceInfo queryTraceInfo(long modelId, String cube, Map<String, String> dimMap,
                                           long periodView, EventTypeEnum sourceType, Long traceId) {
        // For these event types the stored type cannot be relied on, so both type and detail come
        // from the trace log found by dimension members.
        if (sourceType == null || sourceType == EventTypeEnum.U0 || sourceType == EventTypeEnum.D7) {
            return fallbackToOlapTraceInfo(modelId, cube, dimMap, periodView);
        }
        TraceInfo traceInfo = new TraceInfo();
        traceInfo.setEventType(sourceType);
        // Only event types that need a log lookup are enriched. A known traceId is preferred over
        // the dimension-member lookup.
        if (sourceType.isNeedLogTrace()) {
            try {
                OlapTraceLogResult result = traceId != null
                        ? queryOlapTraceDetail(traceId)
                        : queryOlapTraceDetail(modelId, cube, dimMap, periodView);
                fillTraceDetailFromLog(traceInfo, result);
            } catch (Exception e) {
                LOG.error("fillTraceDetailFromLog failed, modelId=" + modelId + ", cube=" + cube, e);
            }
        }
        return traceInfo;
    }

    /**
     * Enriches an existing TraceInfo from the trace log detail with the given id.
     *
     * @param traceInfo base TraceInfo to enrich (mutated in place and returned)
     * @param traceId   the trace log id to query
     * @return the same TraceInfo instance with detail fields filled
     */
    public static TraceInfo enrichTraceInfo(TraceInfo traceInfo, Long traceId) {
        // Does nothing unless traceInfo, its event type and traceId are all present and the type
        // needs a log lookup.
        if (traceInfo != null && traceInfo.getEventType() != null
                && traceInfo.getEventType().isNeedLogTrace() && traceId != null) {
            try {
                OlapTraceLogResult result = queryOlapTraceDetail(traceId);
                fillTraceDetailFromLog(traceInfo, result);
            } catch (Exception e) {
                LOG.error("fillTraceDetailFromLog failed, traceId=" + traceId, e);
            }
        }
        return traceInfo;
    }

    private static void fillTraceDetailFromLog(TraceInfo traceInfo, OlapTraceLogResult result) {
        if (result != null && result.getLogInfo() != null) {
            fillTraceInfoFromLog(traceInfo, result.getLogInfo());
        }
    }

    /**
     * Never returns null. When no log is found or the query fails, an empty TraceInfo is returned.
     */
    private static TraceInfo fallbackToOlapTraceInfo(long modelId, String cube, Map<String, String> dimMap, long periodView) {
        try {
            OlapTraceLogResult result = queryOlapTraceDetail(modelId, cube, dimMap, periodView);
            TraceInfo traceInfo = new TraceInfo();
            DynamicObject logInfo = result.getLogInfo();
            if (logInfo != null) {
                // Here the event type comes from the log's "eventtype" field, not from the caller.
                traceInfo.setEventType(EventTypeEnum.getEventTypeEnumByType(logInfo.getString(LOG_FIELD_EVENT_TYPE)));
                fillTraceInfoFromLog(traceInfo, logInfo);
            }
            return traceInfo;
        } catch (Exception e) {
            LOG.error("fallbackToOlapTraceInfo failed, modelId=" + modelId + ", cube=" + cube, e);
            return new TraceInfo();
        }
    }

    /**
     * Query source type from OLAP cube measure.
     *
     * @param modelId modelId
     * @param cube cube name
     * @param dimMap dimension member map
     * @param measure measure id
     * @return source type, null when no code was found
     */
    public static EventTypeEnum querySourceType(long modelId, String cube, Map<String, String> dimMap, String measure) {
        int code = querySourceCode(modelId, cube, dimMap, measure);
        // A negative code is the not-found or error signal from querySourceCode and maps to null.
        if (code < 0) {
            return null;
        }
        return EventTypeEnum.getEventTypeEnumByCode(code);
    }

    /**
     * Query source type code from OLAP and return the raw numeric code.
     *
     * @param modelId  model id
     * @param cube     cube name
     * @param dimMap   dimension-member filter
     * @param measure  main measure (source type measure will be derived via FacTabFieldDefEnum)
     * @return source type code ({@link EventTypeEnum} code), -1 when no record found or on error
     */
    public static int querySourceCode(long modelId, String cube, Map<String, String> dimMap, String measure) {
        // Missing inputs short-circuit to -1 without opening a connection.
        if (cube == null || dimMap == null || dimMap.isEmpty() || measure == null) {
            return -1;
        }
        // The source-type measure is derived from the main measure. Both are selected so the main
        // value can gate the code read.
        String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(measure);

        try (OlapConnection conn = OlapServiceHelper.getOlapConnection(cube, modelId)) {
            conn.Open();
            SelectCommandInfo queryInfo = new SelectCommandInfo();
            queryInfo.addMeasures(new String[]{measure, srcMeasure});
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                // Entries with a null key or value are left out of the filter rather than failing
                // the query.
                if (entry.getKey() != null && entry.getValue() != null) {
                    queryInfo.addFilter(entry.getKey(), new String[]{entry.getValue()});
                }
            }
            // Only the first matching record is read.
            queryInfo.setTop(1);

            OlapDataReader reader = null;
            // run the query inside trace spans and audit
            try (MemSpanTrace span = MemSpanTrace.create(TRACER_TYPE, OLAP_QUERY);
                 TraceSpan ts = Tracer.create(TRACER_TYPE, OLAP_QUERY);
                 Auditable audit = Audit.audit(AUDIT_NAME, new Object[]{OLAP_QUERY, queryInfo})) {
                // The query text is tagged only when tracing is active and the OLAP type is
                // enabled. The route key is always tagged.
                if (Tracer.isTracing() && TraceConfig.isTypeEnable(TRACER_TYPE)) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("dbroutekey", cube);
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                reader = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            } catch (Exception tracingEx) {
                // The reader is assigned last in the try, so it is non-null here only when closing
                // a span or audit resource threw. It is then closed before the exception is
                // rethrown.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception closeEx) {
                        LOG.warn("Failed to close reader, error=" + closeEx.getMessage());
                    }
                }
                throw tracingEx;
            }

            if (reader != null) {
                try {
                    Object[] fieldValues = new Object[reader.getFieldCount()];
                    if (reader.next()) {
                        reader.getValues(fieldValues);
                        // A code is returned only when the main measure value is present and
                        // non-blank and the source value is non-blank. Otherwise the result is -1.
                        if (fieldValues.length >= 2 && fieldValues[0] != null) {
                            String mainVal = String.valueOf(fieldValues[0]).trim();
                            if (mainVal.isEmpty()) {
                                return -1;
                            }
                            if (fieldValues[1] == null) {
                                return -1;
                            }
                            String val = String.valueOf(fieldValues[1]).trim();
                            if (val.isEmpty()) {
                                return -1;
                            }
                            // The value arrives as text and may be decimal. Parsing as double and
                            // casting truncates, so "3.0" gives 3. Non-numeric text throws and
                            // ends as -1 below.
                            return (int) Double.parseDouble(val);
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (Exception e) {
            // Every failure, including a parse error or connection error, is logged and turned
            // into -1.
            LOG.error("querySourceCode failed, cube=" + cube + ", measure=" + srcMeasure, e);
        }
        return -1;
    }

}
