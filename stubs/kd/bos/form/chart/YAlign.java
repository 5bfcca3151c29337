/*
 * Stand-in for the platform's alignment up and down a chart.
 */
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
