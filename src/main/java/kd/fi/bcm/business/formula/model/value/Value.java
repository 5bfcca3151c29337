/*
 * Holds one object in a final field: getValue returns it, and toString prints it through
 * String.valueOf, so a null value prints "null".
 */
package kd.fi.bcm.business.formula.model.value;

/**
 * A value that a name resolves to in formula expressions.
 */
public class Value {

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
