/*
 * Stand-in for the platform's text field metadata.
 */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    private static final long serialVersionUID = 1L;

    /** 1 a single line, 2 several lines. */
    private int editStyle;

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
