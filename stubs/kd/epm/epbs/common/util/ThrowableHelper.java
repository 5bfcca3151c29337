/*
 * Stand-in for the throwable helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /** The full stack trace as text. */
    public static String toString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The root cause's class and message, followed by at most maxLines frames of its stack.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int maxLines) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.toString());
        StackTraceElement[] trace = cause.getStackTrace();
        for (int i = 0; i < trace.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }
}
