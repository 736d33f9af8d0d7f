/*
 * Runs a scheduled job as a fixed sequence: report starting progress, call the subclass's
 * executeJob, then report 100% progress. The resulting JobResult is published under the "result"
 * key of the custom data map.
 */
package kd.epm.epbs.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.job.JobResult;

public abstract class AbstractEpbsTask extends AbstractTask {
	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(AbstractEpbsTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Map<String, Object> data = new HashMap<>(16);
		JobResult jobResult = new JobResult("200");
		try {
			feedbackProgress(0, ResManager.loadKDString("正在执行任务", "AbstractEpbsTask_1", "epm-epbs-business"), null);
			jobResult = executeJob(requestContext, map);
		} catch (Throwable e) {
			log.error(e);
			jobResult = new JobResult("500",e.getMessage());
		} finally {
			data.put("result", jobResult);
			feedbackProgress(100);
			feedbackCustomdata(data);
		}
	}

	/**
	 * 执行具体任务，返回任务结果
	 *
	 * @param requestContext
	 * @param map
	 */
	protected abstract JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
