/*
 * Float combination key with a lookup form and a display form.
 */
package kd.fi.bcm.business.adjust.formula.model;

/**
 * description:维度浮动方案key
 */
public interface IFloatPackKey {

    String getKey();

    String getShowKey();

}
