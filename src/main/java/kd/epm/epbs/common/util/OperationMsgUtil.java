package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of operation logs.
 */
public class OperationMsgUtil {

    private OperationMsgUtil() {
    }

    public static String getSaveSucTipWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码“%s”，保存成功。", "OperationMsgUtil_1", "epm-epbs-common"), number);
    }

    public static String getSaveFialTipWithNumber(String number) {
        return String.format(ResManager.loadKDString("编码“%s”，保存失败。", "OperationMsgUtil_2", "epm-epbs-common"), number);
    }
}
