// Stand-in for the host's database service helper: id generation.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static String genStringId() {
        return ID.genStringId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
