/*
 * Holds the state of one basic-data member field: its page key, the dimension whose member it
 * shows, and visible and enable flags that strategies change and AfterCheckStrategy finally copies
 * onto the view under the same key.
 */
package kd.fi.bcm.business.adjust.controller.model;

import kd.fi.bcm.business.template.model.Dimension;

/** The member field of a common dimension on an adjustment page. */
public class BaseDataControlModel implements IControlModel {

    private final String key;
    private final Dimension dimension;
    /**
     * Both flags start true, so a field stays shown and editable unless some strategy turns it
     * off.
     */
    private boolean visible = true;
    private boolean enable = true;

    public BaseDataControlModel(String key, Dimension dimension) {
        this.key = key;
        this.dimension = dimension;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Dimension getDimension() {
        return dimension;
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
