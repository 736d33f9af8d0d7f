// Stand-in for the host's logger interface; "{}" marks stand for the arguments in turn.
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message);

    default boolean isInfoEnabled() {
        return true;
    }

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void warn(String message, Throwable t);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String format, Object... args);
}
