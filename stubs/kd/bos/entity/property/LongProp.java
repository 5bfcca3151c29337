/*
 * Stand-in for the platform's long integer field property (also the primary key).
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(Long.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
