package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/**
 * The module's logger: writes through the host log of the class it was made for.
 */
public class WatchLogger {

    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void debug(String message) {
        log.debug(message);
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

    public void error(Throwable e) {
        log.error(e);
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }
}
