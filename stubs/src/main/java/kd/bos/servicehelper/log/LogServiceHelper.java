// Stand-in for the host's application operation log service: entries are kept in memory, newest last.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void addLog(AppLogInfo info) {
        LOGS.add(info);
    }

    /** What was logged so far (host side, for runs and tests). */
    public static List<AppLogInfo> logs() {
        return LOGS;
    }
}
