/*
 * A template for scheduled tasks. execute reports 0% progress, runs the subclass's executeCore,
 * and turns its outcome or its failure into a JobResult. It then always calls afterExecute and,
 * even if that hook throws, reports 100% and the result as custom data.
 */
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A task whose work gives an operation result. The result is reported as {"result": JobResult}: "200" with the
 * result's message when it succeeded, "500" with its message (or the failure's) otherwise; afterExecute then
 * sees that job result.
 */
public abstract class AbstractEpbsBaseTask<T> extends AbstractTask {

    /**
     * Records any failure of executeCore before it is turned into a 500 result.
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(AbstractEpbsBaseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new HashMap<>(16);
        JobResult jobResult;
        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行任务", "AbstractEpbsBaseTask_1", "epm-epbs-common"), null);
            EpbsOperationResult<T> result = executeCore(requestContext, params);
            // A null result counts as a failure with a null message, so subclasses must return a
            // result to report success.
            jobResult = result != null && result.isSuccess() ? new JobResult("200", result.getMessage())
                    : new JobResult("500", result == null ? null : result.getMessage());
        } catch (Throwable e) {
            log.error(e);
            jobResult = new JobResult("500", e.getMessage());
        }
        try {
            afterExecute(jobResult, params);
        } finally {
            data.put("result", jobResult);
            feedbackProgress(100);
            feedbackCustomdata(data);
        }
    }

    protected abstract EpbsOperationResult<T> executeCore(RequestContext requestContext, Map<String, Object> params);

    protected void afterExecute(JobResult result, Map<String, Object> params) throws KDException {
    }

    /** The app the task runs for (parameter "appId"). */
    protected String getAppId(Map<String, Object> params) {
        // toString lets a non-text value, such as a number, be accepted; a missing key gives null.
        Object v = params.get("appId");
        return v == null ? null : v.toString();
    }

    /** The form (entity) the task runs for (parameter "entityId"). */
    protected String getEntityId(Map<String, Object> params) {
        Object v = params.get("entityId");
        return v == null ? null : v.toString();
    }
}
