/*
 * Stand-in for the platform's text field edit.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
