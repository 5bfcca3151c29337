/*
 * Contract shared by button, text and basic-data controls: a page key plus two flags that
 * strategies read and write.
 */
package kd.fi.bcm.business.adjust.controller.model;

/** A control of an adjustment page whose visibility and editability strategies decide. */
public interface IControlModel {

    String getKey();

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isEnable();

    void setEnable(boolean enable);
}
