/*
 * Stand-in for the platform's field property: a property stored in a column of its entity's table.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public FieldProp() {
    }

    protected FieldProp(Class<?> propertyType) {
        setPropertyType(propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
