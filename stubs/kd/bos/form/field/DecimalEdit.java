/*
 * Stand-in for the platform's decimal field edit.
 */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
