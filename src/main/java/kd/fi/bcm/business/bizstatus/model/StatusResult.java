/*
 * Holds the display state of one marked cell, found by its key: the status code recorded for it
 * and a color that starts as DEFAULT_COLOR and may be replaced once a color for that status is
 * known. The key and status code are fixed at construction; only the color can change.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;

/**
 * The status of one cell (by its packed key): the status code of the access that marked it and
 * the color it is shown in.
 */
public class StatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The color of a marked cell when neither its status nor the access gives one. */
    public static final String DEFAULT_COLOR = "#FF0000";

    private final String key;
    private final int statusCode;
    private String color = DEFAULT_COLOR;

    public StatusResult(String key, int statusCode) {
        this.key = key;
        this.statusCode = statusCode;
    }

    public String getKey() {
        return key;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
