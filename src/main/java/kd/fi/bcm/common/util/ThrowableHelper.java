/*
 * Turns exceptions and thread stacks into text for logs and messages. The full-trace methods rely
 * on printStackTrace. The shorter ones first walk to the innermost cause with rootCause and then
 * cut the frames with frames; the kernel variants instead keep only frames of classes in the kd
 * packages.
 */
package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Texts for logs and error messages built from exceptions and stack traces.
 */
public class ThrowableHelper {

    /** Stack frames of these packages are the kernel frames: this program's and its platform's. */
    private static final String KERNEL_PACKAGE = "kd.";

    private ThrowableHelper() {
    }

    /** The full stack trace of the exception, causes included. */
    public static String toString(Throwable e) {
        // A null exception gives an empty text rather than an error, as in the other exception
        // methods.
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The exception with its stack trace, for error messages. */
    public static String printError(Throwable e) {
        return toString(e);
    }

    private static Throwable rootCause(Throwable e) {
        Throwable cause = e;
        // Stopping when a cause is its own cause keeps the loop from spinning on a
        // self-referencing exception.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static String frames(StackTraceElement[] trace, int from, int maxLines) {
        StringBuilder sb = new StringBuilder();
        // Both the end of the trace and from + maxLines bound the loop, so a maxLines past the end
        // just gives the rest. Each frame starts a new line, prefixed with a tab and at.
        for (int i = from; i < trace.length && i < from + maxLines; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }

    /** The first (innermost) cause of the exception with at most maxLines of its stack frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        if (e == null) {
            return "";
        }
        Throwable cause = rootCause(e);
        return cause + frames(cause.getStackTrace(), 0, maxLines);
    }

    /** At most maxLines frames of the current thread's stack, from the caller on. */
    public static String generateThreadStackTraceMessageInfo(int maxLines) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // frame 0 is getStackTrace, frame 1 this method
        return Thread.currentThread().getName() + frames(trace, 2, maxLines);
    }

    /** The current thread's whole stack, from the caller on. */
    public static String getThreadTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Passing the trace length as maxLines keeps every frame from the caller on.
        return Thread.currentThread().getName() + frames(trace, 2, trace.length);
    }

    /**
     * The kernel message lines of the exception: its innermost cause, then at most maxLines of
     * that cause's frames in the kd packages.
     */
    public static List<String> generatekernelMessage(Throwable e, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (e == null) {
            return lines;
        }
        Throwable cause = rootCause(e);
        lines.add(String.valueOf(cause));
        for (StackTraceElement frame : cause.getStackTrace()) {
            // The cause line is already in the list, so the break comes once maxLines kernel
            // frames have been added. Frames outside the kd packages are skipped without counting,
            // and a maxLines of 0 leaves only the cause line.
            if (lines.size() > maxLines) {
                break;
            }
            if (frame.getClassName().startsWith(KERNEL_PACKAGE)) {
                lines.add("\tat " + frame);
            }
        }
        return lines;
    }

    /** The kernel message lines of the exception joined by line breaks. */
    public static String generatekernelMessageInfo(Throwable e, int maxLines) {
        return String.join("\n", generatekernelMessage(e, maxLines));
    }
}
