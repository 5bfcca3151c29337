/*
 * Stand-in for the platform's chart control: keeps the options set on it (title, tooltip, margins,
 * series). Nothing is drawn.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class Chart extends Control {

    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> title = new LinkedHashMap<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private boolean showTitle;
    private boolean showTooltip;
    private XAlign titleXAlign;
    private YAlign titleYAlign;
    private int refreshCount;

    /** Drops the series and axes; the other options stay. */
    public void clearData() {
        series.clear();
    }

    /** Sends the options to the client; here it only counts the refreshes, nothing is drawn. */
    public void refresh() {
        refreshCount++;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitleAlign(XAlign xAlign, YAlign yAlign) {
        this.titleXAlign = xAlign;
        this.titleYAlign = yAlign;
    }

    public void setTitlePropValue(String name, Object value) {
        title.put(name, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void addTooltip(String name, Object value) {
        tooltip.put(name, value);
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    /** Marks the option at the path as a script function rather than text. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }
}
