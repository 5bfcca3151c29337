/*
 * Wraps one changeable value so that code able to read only effectively final variables, such as a
 * lambda, can set a result for its caller to read back.
 */
package kd.fi.bcm.common;

import java.io.Serializable;

/**
 * A changeable holder of one value, e.g. for a lambda to hand a result out.
 */
public class Recorder<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

    @Override
    public String toString() {
        // Prints the held value, or null when none is held.
        return String.valueOf(record);
    }
}
