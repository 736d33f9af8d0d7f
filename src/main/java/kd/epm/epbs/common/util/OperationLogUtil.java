package kd.epm.epbs.common.util;

import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;

/**
 * Operation log helpers.
 */
public class OperationLogUtil {

    private OperationLogUtil() {
    }

    /**
     * The text an operation log describes itself with: its form and description, or its name when it has no
     * description.
     */
    public static String getOpDescription(AppLogInfo info) {
        String desc = StringUtils.isEmpty(info.getOpDescription()) ? info.getOpName() : info.getOpDescription();
        return StringUtils.isEmpty(info.getBizObjID()) ? desc : info.getBizObjID() + " " + desc;
    }

    /** Logs an operation of the app on the form (entity). */
    public static void writeLog(String appId, String entityId, String opName, String description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(appId);
        info.setBizObjID(entityId);
        info.setOpName(opName);
        info.setOpDescription(description);
        LogServiceHelper.addLog(info);
    }

    public static void writeLog(String appId, String entityId, OperationTypeEnum opType, String description) {
        writeLog(appId, entityId, opType.getOpName().loadKDString(), description);
    }

    /** As above, for an operation on model modelId: the description names the model. */
    public static void writeLog(String appId, String entityId, OperationTypeEnum opType, String description, Long modelId) {
        writeLog(appId, entityId, opType, modelId == null ? description : description + " (" + modelId + ")");
    }

    /** Logs an operation on the form (entity) with no app named. */
    public static void writeLog(String entityId, OperationTypeInfo opType, MultiLangEnumBridge description) {
        writeLog(null, entityId, opType.getOpName().loadKDString(), description.loadKDString());
    }
}
