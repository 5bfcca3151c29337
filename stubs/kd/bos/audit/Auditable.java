// Stand-in for the platform's cost audit of one call: closing it ends the measured call.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

    @Override
    void close();
}
