/*
 * Carries one button's page key and control type together with the visible and enable flags that
 * strategies change; AfterCheckStrategy reads the flags last and applies them to the view under
 * the same key.
 */
package kd.fi.bcm.business.adjust.controller.model;

/** A btn control of an adjustment page, with its control type; visible and enabled until a strategy says otherwise. */
public class BtnControlModel implements IControlModel {

    private final String key;
    /**
     * May be null, since the constructor passes any Integer through unchecked.
     */
    private final Integer type;
    private boolean visible = true;
    private boolean enable = true;

    public BtnControlModel(String key, Integer type) {
        this.key = key;
        this.type = type;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
