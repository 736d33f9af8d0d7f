/*
 * Builds AppLogInfo entries stamped with the current time, hands them to LogServiceHelper.addLog,
 * and renders an entry back as display text. The writeLog forms differ in where the operation name
 * and description come from: plain strings with an app, or loadKDString resources with no app.
 */
package kd.epm.epbs.common.util;

import java.util.Date;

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
        // E.g. object "F", no description and name "Save" give "F Save"; writeLog stores the
        // entity id as that object, so the entries it writes carry the entity as a prefix.
        return StringUtils.isEmpty(info.getBizObjID()) ? desc : info.getBizObjID() + " " + desc;
    }

    /** Writes an operation-log entry for a form of an app. */
    public static void writeLog(String appId, String entityId, OperationTypeEnum opType, String description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(appId);
        info.setBizObjID(entityId);
        info.setOpName(opType.getName());
        info.setOpDescription(description);
        info.setOpTime(new Date());
        LogServiceHelper.addLog(info);
    }

    /** As above; the model the operation concerns is not part of the entry. */
    public static void writeLog(String appId, String entityId, OperationTypeEnum opType, String description, Long modelId) {
        writeLog(appId, entityId, opType, description);
    }

    /** Writes an operation-log entry for a form, the operation named by its info; no app is named. */
    public static void writeLog(String entityId, OperationTypeInfo opType, MultiLangEnumBridge description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(entityId);
        // Both texts are resolved with loadKDString at write time, so the entry stores the text as
        // loaded then.
        info.setOpName(opType.getOpName().loadKDString());
        info.setOpDescription(description.loadKDString());
        info.setOpTime(new Date());
        LogServiceHelper.addLog(info);
    }
}
