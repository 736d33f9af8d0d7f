package kd.epm.epbs.common.util;

import kd.bos.log.api.AppLogInfo;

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
}
