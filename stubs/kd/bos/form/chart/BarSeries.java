/*
 * Stand-in for the platform's bar series: one value a category.
 */
package kd.bos.form.chart;

public class BarSeries extends Series {

    private Number[] data = new Number[0];

    public BarSeries(String name) {
        super(name);
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data.clone();
    }
}
