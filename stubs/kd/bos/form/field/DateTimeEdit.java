/*
 * Stand-in for the platform's date and time field edit.
 */
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
