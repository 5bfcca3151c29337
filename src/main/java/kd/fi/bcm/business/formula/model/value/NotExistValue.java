/*
 * A Value whose getValue returns null whatever was passed in, while toString still prints the
 * stored object.
 */
package kd.fi.bcm.business.formula.model.value;

/**
 * Marks a name that no provider knows; expressions read it as null.
 */
public class NotExistValue extends Value {

    public NotExistValue(Object value) {
        super(value);
    }

    @Override
    public Object getValue() {
        return null;
    }
}
