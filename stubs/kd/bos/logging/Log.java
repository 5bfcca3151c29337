// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String message);

    void info(String message);

    void info(String pattern, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String pattern, Object... args);
}
