/*
 * Stand-in for the platform's text field property.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(String.class);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
