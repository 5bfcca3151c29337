/*
 * Stand-in for the platform's sides of a chart.
 */
package kd.bos.form.chart;

public enum Position {
    left, top, right, bottom
}
