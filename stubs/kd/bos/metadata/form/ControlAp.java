/*
 * Stand-in for the platform's control layout metadata: what a control looks like on the page. It
 * keeps what is set on it; createControl gives the settings as the map sent to the client, and
 * buildRuntimeControl the control object. Nothing is drawn.
 */
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends ControlAp<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private String textAlign;
    private LocaleString width;
    private LocaleString height;
    private int fontSize;
    private Style style;
    private String backColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The settings sent to the client: only those that were set. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.put("id", id == null ? key : id);
        control.put("key", key);
        putIfSet(control, "name", name == null ? null : name.getLocaleValue());
        putIfSet(control, "textAlign", textAlign);
        putIfSet(control, "width", width == null ? null : width.getLocaleValue());
        putIfSet(control, "height", height == null ? null : height.getLocaleValue());
        putIfSet(control, "fontSize", fontSize == 0 ? null : fontSize);
        putIfSet(control, "backColor", backColor);
        return control;
    }

    protected static void putIfSet(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }

    /** The runtime control of this layout. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
