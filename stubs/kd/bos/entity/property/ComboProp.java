/*
 * Stand-in for the platform's combo (drop-down) field property: the value is the option's stored string.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    /** The options, in the schema's order. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
