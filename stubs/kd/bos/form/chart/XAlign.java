/*
 * Stand-in for the platform's alignment across a chart.
 */
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
