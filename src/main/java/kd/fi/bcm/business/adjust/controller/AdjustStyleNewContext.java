/*
 * Holds the inputs that the style strategies of an adjustment page read: the model, the source
 * page, the control type, the data permission and loose properties under string keys. Only the
 * model is fixed at construction. Source page and control type stay null until set. Data
 * permission starts true, unlike AdjustStyleContext, so a caller must clear it explicitly to make
 * the page read-only.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;

/**
 * What the strategies of an adjustment page decide on: the model, the page, the kind of controls
 * being styled, whether the user may change the data, and the shown data ("data") and flags.
 */
public class AdjustStyleNewContext {

    private final long modelId;
    private AdjustSrcPageControlEnum srcPage;
    private AdjustControlTypeEnum controlType;
    private boolean dataPerm = true;
    private final Map<String, Object> properties = new HashMap<>(8);

    public AdjustStyleNewContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public AdjustSrcPageControlEnum getSrcPage() {
        return srcPage;
    }

    public void setSrcPage(AdjustSrcPageControlEnum srcPage) {
        this.srcPage = srcPage;
    }

    public AdjustControlTypeEnum getControlType() {
        return controlType;
    }

    public void setControlType(AdjustControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    public boolean getDataPerm() {
        return dataPerm;
    }

    public void setDataPerm(boolean dataPerm) {
        this.dataPerm = dataPerm;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns null both for a key that was never added and for one added with a null value.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
