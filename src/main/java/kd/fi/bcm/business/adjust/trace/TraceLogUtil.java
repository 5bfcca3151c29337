/*
 * Static access to the current thread's trace log, so a worker thread can take over the trace of
 * the thread that started the operation.
 */
package kd.fi.bcm.business.adjust.trace;

import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;

/**
 * The trace log of the current thread, to be handed to the worker threads of the same operation
 * so that their tags join one trace.
 */
public class TraceLogUtil {

    private TraceLogUtil() {
    }

    /**
     * The current thread's trace log of the given store. Adjustment traces are the only kind kept,
     * so every store name gives the thread's adjustment trace.
     */
    public static TraceLog getLogInstance(String store) {
        // The store name is not read.
        return AdjustDimOperationTraceLogImpl.get();
    }

    /** Makes the trace log the current thread's one. */
    public static void set(TraceLog traceLog) {
        // Any other TraceLog implementation, and null, is ignored without error.
        if (traceLog instanceof AdjustDimOperationTraceLogImpl) {
            AdjustDimOperationTraceLogImpl.set((AdjustDimOperationTraceLogImpl) traceLog);
        }
    }
}
