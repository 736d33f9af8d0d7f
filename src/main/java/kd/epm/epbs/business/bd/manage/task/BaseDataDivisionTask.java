/*
 * Runs one scheduled base-data export or import job. It parses the JSON "input" parameter into a
 * task input and passes the inner input to the export or import service chosen by its type. The
 * service's progress callbacks are relayed to the UI. Every exit path (stopped, invalid input,
 * failure or success) ends by sending one serialized DivisionBaseDataTaskResult as custom data.
 * Failure paths first close the workbook held by the input and drop it.
 */
package kd.epm.epbs.business.bd.manage.task;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.bd.manage.BaseDataImportDivisionService;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.Workbook;

public class BaseDataDivisionTask extends AbstractTask {

    /**
     * Total progress units handed to the services; the callback divides the running sum by 100, so
     * 10000 units display as 100.
     */
    private static final Double MaxProcessValue = 10000.0; // 总的进度
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BaseDataDivisionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // 先回一个进度给UI端，表示任务开始执行
        String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "BaseDataDivisionTask_1", "epm-epbs-business", new Object[0]);
        // Sent before any validation, so the UI sees the task start even if it fails at once.
        feedbackProgress(0, message, null);

        DivisionBaseDataResult divisionBaseDataResult = null;
        DivisionBaseDataTaskInput taskInput = null;
        long startTime = System.currentTimeMillis();
        // Defaults to export so that failures before the input is parsed report the export-service
        // message.
        String type = "export";
        try {
            // A stop requested before any work ends the task with no message; taskInput is still
            // null here, so no workbook is touched.
            if (isStop()) {
                nowStop("");
                endTask(taskInput, null);
                return;
            }
            if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
                message = ResManager.loadKDString("任务执行输入参数为空。", "BaseDataDivisionTask_2", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            // A parse exception here is not a KDBizException, so it lands in the generic catch and
            // is reported as a service error.
            taskInput = JSON.parseObject(params.get("input").toString(), DivisionBaseDataTaskInput.class);
            // 防止参数本身的问题，进行检查
            if (taskInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }

            DivisionBaseDataInput divisionBaseDataInput = taskInput.getInput();
            if (divisionBaseDataInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            type = divisionBaseDataInput.getType();
            // 进度条
            final AtomicInteger currentProcess = new AtomicInteger(0);

            // 回调反馈任务进度
            Consumer<TaskMessage> fillbackConsumer = r -> {
                // Once a stop is requested, the callback stops the task instead of reporting, and
                // later increments are not added to the sum.
                if (isStop()) {
                    nowStop("");
                } else {
                    // The counter lives in an AtomicInteger because a lambda cannot reassign a
                    // captured local. Example: increments of 2500 then 5000 give 7500, shown as
                    // 75; integer division truncates, so 199 units still show as 1.
                    currentProcess.addAndGet(r.getProcess().intValue());
                    feedbackProgress(currentProcess.get() / 100, r.getMessage(), null);
                }
            };
            // Any type other than exactly "export", including null, goes to the import service.
            if ("export".equals(type)) {
                divisionBaseDataResult = BaseDataDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            } else {
                divisionBaseDataResult = BaseDataImportDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            }
            // Checked again because a stop raised inside the callback may still let the service
            // return normally.
            if (isStop()) {
                // 判断是否被人为停止
                nowStop("");
                endTask(taskInput, null);
                return;
            }
        } catch (KDBizException kdEx) {
            // 纯业务异常，有特定的返回消息
            endTask(taskInput, kdEx.getMessage());
            return;
        } catch (Exception e) {
            // Business exceptions were already reported with their own message above; here only a
            // KDException can carry an error code, and any other exception gets null.
            ErrorCode errorCode = e instanceof KDException ? ((KDException) e).getErrorCode() : null;
            // A user stop is reported as a successful termination rather than as a service
            // failure, but it still ends with a failed result.
            if (errorCode != null && "TASK_STOPED_BY_USER".equals(errorCode.getCode())) {
                // 用户人为停止
                message = ResManager.loadKDString("终止任务成功。", "BaseDataDivisionTask_8", "epm-epbs-business", new Object[0]);
            } else if ("export".equals(type)) {
                message = ResManager.loadKDString("基础资料导出服务异常，详情见日志。", "BaseDataDivisionTask_4", "epm-epbs-business", new Object[0]);
            } else {
                message = ResManager.loadKDString("基础资料导入服务异常，详情见日志。", "BaseDataDivisionTask_5", "epm-epbs-business", new Object[0]);
            }
            logger.error(message, e);
            endTask(taskInput, message);
            return;
        }
        logger.debug("epbs--------baseDataDivisionTask:" + (System.currentTimeMillis() - startTime));
        // The success result carries both the service output and the original input; unlike the
        // failure path, the workbook is not closed or cleared here.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(true);
        taskResult.setResult(divisionBaseDataResult);
        taskResult.setInput(taskInput);
        if ("export".equals(type)) {
            taskResult.setMessage(ResManager.loadKDString("基础资料导出服务执行完毕。", "BaseDataDivisionTask_6", "epm-epbs-business", new Object[0]));
        } else {
            taskResult.setMessage(ResManager.loadKDString("基础资料导入服务执行完毕。", "BaseDataDivisionTask_7", "epm-epbs-business", new Object[0]));
        }
        endTask(taskResult);
    }

    /**
     * 立即停止
     *
     * @param message
     */
    protected void nowStop(String message) {
        // An empty message skips the progress push and only stop() runs; a non-empty one is first
        // shown at 100 percent.
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(100, message, null);
        }
        stop();
    }

    protected void endTask(DivisionBaseDataTaskResult result) {
        Map<String, Object> customData = new LinkedHashMap<>(10);
        // The whole result, including its input, is serialized as one JSON string under the key
        // "result".
        customData.put("result", JSON.toJSONString(result));
        feedbackCustomdata(customData);
    }

    protected void endTask(DivisionBaseDataTaskInput taskInput, String errorMsg) {
        // The workbook is closed and both workbook fields are cleared before the input is placed
        // in the serialized failure result. A close IOException is only logged and does not
        // prevent the result from being sent.
        if (taskInput != null && taskInput.getInput() != null) {
            Workbook workBook = taskInput.getInput().getWorkBook();
            if (workBook != null) {
                try {
                    workBook.close();
                } catch (IOException e) {
                    logger.error("workBook close  Interrupted", e);
                }
            }
            taskInput.getInput().setWorkBook(null);
            taskInput.getInput().setWorkBookData(null);
        }
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        // taskInput may be null here, for example when the input parameter was missing or
        // unparsable.
        taskResult.setSuccess(false);
        taskResult.setInput(taskInput);
        taskResult.setMessage(errorMsg);
        endTask(taskResult);
    }
}
