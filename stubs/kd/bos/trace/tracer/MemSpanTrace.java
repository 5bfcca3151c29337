// Stand-in for the platform's in-memory span. Tracing belongs to the platform; this span records
// nothing.
package kd.bos.trace.tracer;

public class MemSpanTrace implements AutoCloseable {

    private MemSpanTrace() {
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace();
    }

    @Override
    public void close() {
        // not traced
    }
}
