/*
 * Runs as a scheduled task that enables every business model matched by a filter and reports the
 * outcome through progress and custom data. The service and the filter arrive serialized in the
 * task parameter map. The result is either the failure map from batchEnable or, on any throwable,
 * a stack trace string. A metrics record with the matched ids and the elapsed time is sent after
 * the result.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class BizModelEnableTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<String, Object> data = new HashMap<>(16);
        try {
            //打点指标,开始时间
            long start = System.currentTimeMillis();
            feedbackProgress(0, ResManager.loadKDString("正在执行任务", "ModelImportTask_1", "epm-epbs-business"), null);
            // PARAM_CTX must hold a serialized BizModelService; a missing key throws
            // NullPointerException, which the catch below reports as a stack trace.
            BizModelService bizModelService = (BizModelService) ObjectSerialUtil.deSerializedBytes(map.get("PARAM_CTX").toString());
            String qFilterStr = (String) map.get("qFilter");
            QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
            EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(bizModelService.getModelId());
            feedbackProgress(10);
            // Captures the ids the filter matches for the metrics record, before the enable runs.
            DynamicObject[] bizModels = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_bizmodel"), "enable,type,id",qFilter.toArray());
            // The returned map, from long ids to strings, is sent to the caller under "result".
            Map<Long, String> failures = bizModelService.batchEnable(true, qFilter);
            data.put("result", failures);
            feedbackProgress(100);
            feedbackCustomdata(data);
            //打点
            if(ArrayUtils.isNotEmpty(bizModels)){
                BizMetricsServiceHelper.metrics("emr_bizModelEnable", new Date(), MapInitHelper.ofMap(
                        "modelId", String.valueOf(bizModelService.getModelId()),
                        "bizModelIds",Arrays.stream(bizModels).map(e -> e.getString("id")).collect(Collectors.joining(","))
                ), System.currentTimeMillis() - start);
            }
        } catch (Throwable e) {
            // Catches Throwable, including errors; if the metrics call fails after a successful
            // run, the result is sent again as a stack trace and replaces the failure map.
            data.put("result", CommonServiceHelper.getStackTraceStr(e));
            feedbackCustomdata(data);
        } finally {
            // Runs on both paths, so a successful run reports 100 twice.
            feedbackProgress(100);
        }

    }
}
