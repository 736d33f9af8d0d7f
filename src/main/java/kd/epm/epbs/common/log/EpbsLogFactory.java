/*
 * Builds WatchLoggers: the one-argument form makes an unwatched logger, and the two-argument form
 * lets the caller set the watch flag.
 */
package kd.epm.epbs.common.log;

/** Creates the module's loggers; see {@link WatchLogger} for the watch flag. */
public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(clazz, false);
    }

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(clazz, watch);
    }
}
