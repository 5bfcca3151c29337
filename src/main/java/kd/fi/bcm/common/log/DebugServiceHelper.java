/*
 * Each switch reads a JVM system property through Boolean.getBoolean. The result is true only when
 * the property's text is "true" in any case, and false when the property is absent. Turning the
 * model switch on also turns on the other two. The properties are read on every call, so setting
 * them at run time takes effect at once.
 */
package kd.fi.bcm.common.log;

/**
 * The debug switches, read from the system properties of the server (-Dbcm.debug.model=true ...).
 */
public class DebugServiceHelper {

    private DebugServiceHelper() {
    }

    /** Whether the extra checks and logs of debug mode run. */
    public static boolean isDebugModel() {
        return Boolean.getBoolean("bcm.debug.model");
    }

    /** Whether investment elimination logs its intermediate results. */
    public static boolean isDebugInvElim() {
        return isDebugModel() || Boolean.getBoolean("bcm.debug.invelim");
    }

    /** Whether cache and template loading log what they monitor. */
    public static boolean isDebugMonitorLog() {
        return isDebugModel() || Boolean.getBoolean("bcm.debug.monitorlog");
    }
}
