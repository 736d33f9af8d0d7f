// Stand-in for the host's log factory: writes to standard error through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable t = null;
            String text = String.valueOf(format);
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof Throwable && t == null) {
                        t = (Throwable) arg;
                        continue;
                    }
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text = text.substring(0, at) + arg + text.substring(at + 2);
                    }
                }
            }
            logger.log(level, text, t);
        }

        public void debug(String message) { log(Level.FINE, message, null); }
        public void info(String message) { log(Level.INFO, message, null); }
        public void info(String format, Object... args) { log(Level.INFO, format, args); }
        public void warn(String message) { log(Level.WARNING, message, null); }
        public void warn(String format, Object... args) { log(Level.WARNING, format, args); }
        public void warn(String message, Throwable t) { log(Level.WARNING, message, new Object[]{t}); }
        public void error(String message) { log(Level.SEVERE, message, null); }
        public void error(Throwable t) { log(Level.SEVERE, String.valueOf(t), new Object[]{t}); }
        public void error(String message, Throwable t) { log(Level.SEVERE, message, new Object[]{t}); }
        public void error(String format, Object... args) { log(Level.SEVERE, format, args); }
    }
}
