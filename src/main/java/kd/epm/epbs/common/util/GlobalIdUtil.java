package kd.epm.epbs.common.util;

import kd.bos.db.DB;

/**
 * Ids unique across the whole account, as log and trace rows need them.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
