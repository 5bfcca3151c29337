// Stand-in for the platform's tracer. Tracing belongs to the platform: it is never on here, and
// the spans it gives record nothing.
package kd.bos.trace;

public class Tracer {

    private static final TraceSpan NO_SPAN = new TraceSpan() {
        @Override
        public void addTag(String key, String value) {
            // not traced
        }

        @Override
        public void close() {
            // not traced
        }
    };

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return NO_SPAN;
    }

    public static boolean isTracing() {
        return false;
    }
}
