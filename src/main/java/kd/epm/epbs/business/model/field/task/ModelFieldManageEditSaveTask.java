/*
 * Background job that deserializes a FieldManageSyncSaveAction from its parameters, runs its
 * sync-and-save, and writes a success or failure save log for the model. executeCore records the
 * model id and field number in the shared params map, and afterExecute later reads them for the
 * log message.
 */
package kd.epm.epbs.business.model.field.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.job.AbstractEpbsBaseTask;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * @Description 更新字段信息并保存任务类
 */
public class ModelFieldManageEditSaveTask extends AbstractEpbsBaseTask<Void> {

    /**
     * Parameter key under which the serialized sync action is passed as a string.
     */
    public static final String FILED_SERVER_CLASS_KEY = "fieldservice";

    @Override
    protected EpbsOperationResult<Void> executeCore(RequestContext requestContext, Map<String, Object> params) {
        // 校验数据模型有效性并保存
        FieldManageSyncSaveAction service = (FieldManageSyncSaveAction) ObjectSerialUtil.deSerializedBytes((String) params.get(FILED_SERVER_CLASS_KEY));
        // Stored in params because afterExecute reads them to build the log entry.
        params.put("modelId", service.getFieldManageBean().getModelId());
        params.put("number", service.getFieldManageBean().getNumber());
        return service.syncDataModelAndSave();
    }

    @Override
    protected void afterExecute(JobResult result, Map<String, Object> params) throws KDException {
        super.afterExecute(result, params);
        // Only a non-null result with code "200" is logged as success; a null result or any other
        // code is logged as a failure.
        if(result != null && result.getCode().equals("200")){
            OperationLogUtil.writeLog(getAppId(params), getEntityId(params), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber((String) params.get("number")),  (Long) (params.get("modelId")));
        }else{
            OperationLogUtil.writeLog(getAppId(params), getEntityId(params), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveFialTipWithNumber((String) params.get("number")), (Long) (params.get("modelId")));

        }
    }
}
