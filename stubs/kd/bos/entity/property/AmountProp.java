/*
 * Stand-in for the platform's amount field property (a decimal that holds money).
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;
}
