/*
 * Wraps the platform log of a class in a WatchLogger. The one-argument form turns the stopwatch
 * on, so its messages carry times once startWatch has run on the calling thread.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * Makes the application's loggers.
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    /** A logger of the class with its stopwatch on. */
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(true, clazz);
    }

    /** A logger of the class; watch tells whether messages carry the stopwatch times. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), watch);
    }
}
