/*
 * Builds the save success and save failure tips by loading a resource text by its key from the
 * module's resource project and filling the data number into its single %s.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of operation-log entries and tips.
 */
public class OperationMsgUtil {

    private OperationMsgUtil() {
    }

    public static String getSaveSucTipWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码为%s的数据保存成功。", "OperationMsgUtil_1", "epm-epbs-common"), number);
    }

    public static String getSaveFialTipWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码为%s的数据保存失败。", "OperationMsgUtil_2", "epm-epbs-common"), number);
    }
}
