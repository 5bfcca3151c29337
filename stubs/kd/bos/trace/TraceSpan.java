// Stand-in for the platform's trace span. Tracing belongs to the platform; spans here record
// nothing.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    @Override
    void close();
}
