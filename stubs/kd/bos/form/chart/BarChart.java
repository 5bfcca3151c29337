/*
 * Stand-in for the platform's bar chart: its axes and bar series. Nothing is drawn.
 */
package kd.bos.form.chart;

import java.util.List;

public class BarChart extends Chart {

    private Axis xAxis;
    private Axis yAxis;

    @Override
    public void clearData() {
        super.clearData();
        xAxis = null;
        yAxis = null;
    }

    /** A value axis across. */
    public Axis createXAxis(String name) {
        xAxis = new Axis(name, null);
        return xAxis;
    }

    /** A category axis upright, one bar slot a category. */
    public Axis createYAxis(String name, List<String> categorys) {
        yAxis = new Axis(name, categorys);
        return yAxis;
    }

    public BarSeries createSeries(String name) {
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }
}
