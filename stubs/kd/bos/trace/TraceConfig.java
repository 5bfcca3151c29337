// Stand-in for the platform's trace settings: no trace type is on (see Tracer).
package kd.bos.trace;

public class TraceConfig {

    private TraceConfig() {
    }

    public static boolean isTypeEnable(String type) {
        return false;
    }
}
