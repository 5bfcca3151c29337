/*
 * Stand-in for the platform's decimal field metadata.
 */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    private static final long serialVersionUID = 1L;
}
