/*
 * Stand-in for the platform's chart label options.
 */
package kd.bos.form.chart;

public class Label {

    private boolean show = true;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
