/*
 * The stopwatch is a per-thread pair of start and last-lap times, so threads that share one logger
 * time themselves independently. lap and total append the elapsed milliseconds, and both leave the
 * message unchanged when the watch is off or the thread never started it. Timed messages therefore
 * depend on startWatch having been called earlier on the same thread.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * A logger (kd.bos.logging) with a stopwatch of the current thread: after startWatch, with the
 * watch on, info, debug, warn and error messages end with the time since the previous timed
 * message (or the start), and the ...End messages with the time since startWatch.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    /** [start, last lap] in milliseconds; 0 when the watch was not started. */
    private final ThreadLocal<long[]> times = ThreadLocal.withInitial(() -> new long[2]);

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    public void startWatch() {
        long now = System.currentTimeMillis();
        // The array of this thread is changed in place, so lap and total see the new times without
        // the array being stored again.
        long[] t = times.get();
        t[0] = now;
        t[1] = now;
    }

    /** Restarts the watch. */
    public void resetWatch() {
        startWatch();
    }

    private String lap(String message) {
        long[] t = times.get();
        // A start of 0 means startWatch never ran on this thread.
        if (!watch || t[0] == 0) {
            return message;
        }
        long now = System.currentTimeMillis();
        // The cost counts from the last timed message: with the watch started at 1000, a message
        // at 1200 gets "200ms", and one at 1500 gets "300ms".
        long cost = now - t[1];
        t[1] = now;
        return message + " " + cost + "ms";
    }

    private String total(String message) {
        long[] t = times.get();
        if (!watch || t[0] == 0) {
            return message;
        }
        long now = System.currentTimeMillis();
        // Moving the lap mark here makes the next lap message count from this total rather than
        // from the previous lap.
        t[1] = now;
        return message + " " + (now - t[0]) + "ms";
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(String message) {
        // The level check comes first, so a disabled debug message neither builds its text nor
        // moves the lap mark.
        if (log.isDebugEnabled()) {
            log.debug(lap(message));
        }
    }

    public void debugEnd(String message) {
        if (log.isDebugEnabled()) {
            log.debug(total(message));
        }
    }

    public void info(String message) {
        // Unlike debug, there is no level check here, so an info call always moves the lap mark
        // when the watch is running.
        log.info(lap(message));
    }

    public void infoEnd(String message) {
        log.info(total(message));
    }

    public void warn(String message) {
        log.warn(lap(message));
    }

    public void warn(String message, Throwable t) {
        log.warn(lap(message), t);
    }

    public void error(String message) {
        log.error(lap(message));
    }

    public void error(Throwable t) {
        // Only the throwable is logged; no time is added and the lap mark stays where it was.
        log.error(t);
    }

    public void error(String message, Throwable t) {
        log.error(lap(message), t);
    }

    /** An error message whose {} placeholders take the arguments in turn. */
    public void error(String pattern, Object... args) {
        // The pattern and arguments are passed straight through, so the message carries no time
        // and does not move the lap mark.
        log.error(pattern, args);
    }

    public void errorEnd(String message) {
        log.error(total(message));
    }
}
