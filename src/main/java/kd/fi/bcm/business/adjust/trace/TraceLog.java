/*
 * Contract for a per-operation trace: tags are added while the work runs, each with a loader for
 * its value. Then publish sends them all, or close ends the trace unsent; being closable, it can
 * be ended by try-with-resources.
 */
package kd.fi.bcm.business.adjust.trace;

import kd.bos.cache.CacheLoader;

/**
 * A trace of the values an operation wrote: tags (key and value) collected while it runs and
 * published as one message.
 */
public interface TraceLog extends AutoCloseable {

    <T> void addTag(String key, CacheLoader<T> cacheLoader);

    /** Adds a tag; with isPutCache false the value is not loaded or kept. */
    <T> void addTag(String key, CacheLoader<T> cacheLoader, boolean isPutCache);

    /** Sends the collected tags and ends the trace. */
    void publish();

    String getLogType();

    String getTraceId();

    /** Ends the trace without sending. */
    @Override
    void close();
}
