/*
 * Stand-in for the platform's decimal field property.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(BigDecimal.class);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
