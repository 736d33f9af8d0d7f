/*
 * Collects rows produced by an Algo computation and saves them into a business data model,
 * flushing every 5000 rows. open() creates the row buffer and, when clearing before write is
 * requested and a scope list is given, first deletes existing data that matches the execution
 * parameters and scope dimensions. write() normalizes the measure column and buffers each row.
 * close() flushes the remainder and records a trace entry for the rule. The buffer is reached
 * through getDataSetBuilder(), which recreates it lazily after each save() discards it.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 数据表output
 *
 */
public class ConfigRuleTargetOutput implements CustomizedOutput, Serializable {

    private static final Log LOG = LogFactory.getLog(ConfigRuleTargetOutput.class);
    private static final long serialVersionUID = -7627575645307568670L;

    /**
     * Identifies the model whose cached definition supplies the business model bean used to build
     * the clearing filters.
     */
    private final long modelId;

    private final long bizModelId;

    /**
     * Used as the trace source ID, and the trace log is written only when LongUtil.isvalidLong
     * accepts it.
     */
    private final long ruleId;

    /**
     * Layout of incoming rows, used both to create the buffer and to find the measure column in
     * write().
     */
    private final RowMeta rowMeta;

    /**
     * 设置写入时清空已有数据
     */
    private final boolean clearBeforeWrite;

    /**
     * 作用范围——清除数据需要使用
     */
    private final List<RuleScopeDim> ruleScopeDims;

    /**
     * 写入方式，
     * 1-增量，
     * 其他-覆盖
     */
    private final String targetWrittenMode;

    /**
     * 执行参数 需要添加到过滤条件中的
     */
    private final Map<String, Pair<Long, String>> executeParam;

    /**
     * Holds the rows written since the last save; save() sets it to null and getDataSetBuilder()
     * recreates it on the next access.
     */
    private DataSetBuilder dataSetBuilder;

    /**
     * Running total of written rows that is never reset, so a flush fires at every multiple of
     * 5000, for example at the 5000th and 10000th rows.
     */
    private int count;

    public ConfigRuleTargetOutput(long modelId, long bizModelId, long ruleId, RowMeta rowMeta,
                                  boolean clearBeforeWrite, List<RuleScopeDim> ruleScopeDims,
                                  String targetWrittenMode, Map<String, Pair<Long, String>> executeParam) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.ruleId = ruleId;
        this.rowMeta = rowMeta;
        this.clearBeforeWrite = clearBeforeWrite;
        this.ruleScopeDims = ruleScopeDims;
        this.targetWrittenMode = targetWrittenMode;
        this.executeParam = executeParam;
    }

    public void open() {
        if (DebugServiceHelper.isDebugMonitorLog()) {
            LOG.info("参数： " + this);
        }
        this.dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(this.rowMeta);

        // Clearing needs both the flag and a non-null scope list; a null scope list skips deletion
        // even when execution parameters are present.
        if (!this.clearBeforeWrite || ruleScopeDims == null) {
            return;
        }

        // The bean decides whether field names must be converted for a relation model and is the
        // input for building the scope filters.
        BizModelBean bizModelById =
                EpbsModelCacheHelper.get(this.modelId).getBizModelById(this.bizModelId);
        //构建过滤条件清空非执行参数中指定的过滤维度
        List<QFilter> qFilters = new ArrayList<>();
        // Each execution parameter becomes an equality filter on its value (p2), and any scope
        // dimension on the same field is removed from the passed-in list so the field is not
        // filtered twice; for example, key X with pair (5, "A") yields X = "A" and drops the scope
        // dimension whose field number is X.
        if (MapUtils.isNotEmpty(executeParam)) {
            //1、del方式时指定的维度不用再过滤
            ruleScopeDims.removeIf(ruleScopeDim ->
                    executeParam.containsKey(ruleScopeDim.getFieldNumber()));
            //2、添加指定的过滤条件  执行参数
            executeParam.forEach((k, v) -> qFilters.add(new QFilter(
                    bizModelById.isRelationModel() ? BizModelErInitHelper.convertFieldName(k) : k,
                    "=", v.p2)));
        }
        // Scope filters for the remaining dimensions are appended, so the delete matches the
        // parameter filters and the scope together.
        qFilters.addAll(RuleUtil.buildFilters(bizModelById, ruleScopeDims));

        BizDataModelCUDRequest clearRequest =
                new BizDataModelCUDRequest(this.modelId, this.bizModelId, qFilters);

        // Deletion runs once, in open(), before any row reaches the buffer, so newly written rows
        // are never removed by it.
        BizModelSaveServiceHelper.delete(clearRequest);

    }

    public void write(Object[] objects) {
        // A negative index means the row has no measure column and is appended unchanged in the
        // else branch.
        int fmoneyIndex = this.rowMeta.getFieldIndex(DimConstant.MEASURE_KEY, false);
        if (fmoneyIndex > -1) {
            RowFactory.convert(rowMeta, objects);
            try {
                // If the measure cannot be converted to BigDecimal, the exception is swallowed and
                // the original value is kept.
                objects[fmoneyIndex] = DataType.BigDecimalType.convertValue(objects[fmoneyIndex]);
            } catch (Exception e) {
                // nothing
            }
            getDataSetBuilder().append(RowFactory.createRow(this.rowMeta, objects,false));
        } else {
            getDataSetBuilder().append(objects);
        }
        count++;
        // Flushing in batches of 5000 bounds the number of rows held in the buffer.
        if (count % 5000 == 0) {
            save();
        }
    }

    public void close() {
        // save() runs even when nothing was written; an empty buffer builds no request, but the
        // trace log is still recorded.
        this.save();
        this.saveTraceLog();
    }

    private void saveTraceLog() {
        if (LongUtil.isvalidLong(ruleId)) {
            TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.L12,
                    ResManager.loadKDString("计算配置规则执行", "ConfigRuleTargetOutput_2", "epm-epbs-business", new Object[0]));
            traceInfoParam.setSourceId(ruleId);
            DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
        }
    }

    /**
     * save data caches
     */
    private void save() {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(
                this.modelId, this.bizModelId);
        // store to db
        List<Row> rows = new ArrayList<>();
        // The built DataSet is copied into a list and closed by try-with-resources before the
        // request is sent.
        try (DataSet build = this.getDataSetBuilder().build()) {
            for (Row row : build) {
                rows.add(row);
            }
        }

        if (CollectionUtils.isNotEmpty(rows)) {
            request.setRows(rows);

            // Only the exact string "1" enables increment; any other value, including null, leaves
            // the request's default write mode.
            if ("1".equals(this.targetWrittenMode)) {
                request.setIncrement(true);
            }
            if (DebugServiceHelper.isDebugMonitorLog()) {
                LOG.info("保存的行： " + request.getRows());
            }
            BizDataModelCUDResponse response;
            // Relation models are upserted without trace info; other models go through save() with
            // a trace entry whose source is this rule.
            if (request.getBizModel() != null && request.getBizModel().isRelationModel()) {
                response = BizModelSaveServiceHelper.upsert(request);
            } else {
                TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.L12,
                        ResManager.loadKDString("计算配置规则执行", "ConfigRuleTargetOutput_2", "epm-epbs-business", new Object[0]));
                traceInfo.setSourceId(ruleId);
                request.setTraceInfo(traceInfo);
                response = BizModelSaveServiceHelper.save(request);
            }

            // A failed save aborts the computation by throwing, and the buffer reset below is then
            // skipped.
            if (!response.isSuccess()) {
                LOG.error("保存失败,{}", response.getMessage());
                throw new KDBizException(response.getMessage());
            }
        }

        // Dropping the built builder makes the next write() start an empty buffer through
        // getDataSetBuilder().
        this.dataSetBuilder = null;
    }

    public boolean isSingleParallel() {
        return true;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Lazy creation lets write() continue after save() has nulled the buffer.
     */
    private DataSetBuilder getDataSetBuilder() {
        if (this.dataSetBuilder == null) {
            this.dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(this.rowMeta);
        }
        return this.dataSetBuilder;
    }


    @Override
    public String toString() {
        // Used by the debug log in open(); it prints neither ruleId nor executeParam.
        return new StringJoiner(", ", ConfigRuleTargetOutput.class.getSimpleName() + "[", "]")
                .add("modelId=" + this.modelId)
                .add("bizModelId=" + this.bizModelId)
                .add("rowMeta=" + this.rowMeta)
                .add("clearBeforeWrite=" + this.clearBeforeWrite)
                .add("ruleScopeDims=" + this.ruleScopeDims)
                .add("targetWrittenMode='" + this.targetWrittenMode + "'")
                .add("dataSetBuilder=" + this.dataSetBuilder)
                .add("count=" + this.count)
                .toString();
    }
}
