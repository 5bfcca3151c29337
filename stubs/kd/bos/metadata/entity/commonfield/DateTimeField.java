/*
 * Stand-in for the platform's date and time field metadata.
 */
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {

    private static final long serialVersionUID = 1L;
}
