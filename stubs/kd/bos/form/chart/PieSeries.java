/*
 * Stand-in for the platform's pie series: its slices, rings and label.
 */
package kd.bos.form.chart;

public class PieSeries extends Series {

    private ItemValue[] data = new ItemValue[0];
    private String insideRadius;
    private String outsideRadius;
    private Label label;

    public PieSeries(String name) {
        super(name);
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }

    public void setRadius(String insideRadius, String outsideRadius) {
        this.insideRadius = insideRadius;
        this.outsideRadius = outsideRadius;
    }

    public void setLabel(Label label) {
        this.label = label;
    }
}
