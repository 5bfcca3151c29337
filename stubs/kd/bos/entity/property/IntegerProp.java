/*
 * Stand-in for the platform's integer field property.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        super(Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
