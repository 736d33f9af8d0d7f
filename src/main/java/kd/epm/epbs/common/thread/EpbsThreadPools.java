package kd.epm.epbs.common.thread;

import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

/**
 * Shortcuts to the module's shared pool; tasks carry the caller's request context.
 */
public class EpbsThreadPools {

    private EpbsThreadPools() {
    }

    public static void commonExecute(Runnable task) {
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).execute(task);
    }
}
