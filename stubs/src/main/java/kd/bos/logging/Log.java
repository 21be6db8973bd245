// Stand-in for the platform's logger interface.
package kd.bos.logging;

/**
 * A logger. Messages may hold "{}" markers that the arguments fill in order; a Throwable left
 * over after the markers is logged with its stack.
 */
public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);
}
