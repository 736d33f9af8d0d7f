/*
 * Wraps the host log for one class. Only debug changes behaviour; the other methods pass straight
 * through to the host log.
 */
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The module's logger over the host log. A watched logger also writes its debug messages at info
 * level, so they show in an ordinary run.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;

    /**
     * Package-private, so loggers are made through EpbsLogFactory.
     */
    WatchLogger(Class<?> clazz, boolean watch) {
        this.log = LogFactory.getLog(clazz);
        this.watch = watch;
    }

    /**
     * With watch set, debug text goes to the info level and so shows even when the host log
     * filters out debug.
     */
    public void debug(String message) {
        if (watch) {
            log.info(message);
        } else {
            log.debug(message);
        }
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }
}
