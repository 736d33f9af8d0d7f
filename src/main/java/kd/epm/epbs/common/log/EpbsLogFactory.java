package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

/**
 * Makes the module's loggers.
 */
public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }
}
