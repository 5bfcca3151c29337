/*
 * Holds what styling the controls of an adjustment page needs: the view, whether it is the list
 * page, and the adjustment shown. The model id comes from the adjustment when one is given, and is
 * passed in directly on the list page. Data permission starts false until set.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;

/** The page whose controls are styled, with the adjustment it shows (none on the list page). */
public class AdjustStyleContext {

    private final IFormView view;
    private final Long modelId;
    private final AdjustModel adjust;
    private final boolean isListPage;
    private boolean dataPerm;

    public AdjustStyleContext(IFormView view, boolean isListPage, AdjustModel adjust) {
        this.view = view;
        this.isListPage = isListPage;
        this.adjust = adjust;
        // With no adjustment, the model id is null.
        this.modelId = adjust == null ? null : adjust.getModelId();
    }

    /**
     * This form always marks the page as the list page and has no adjustment.
     */
    public AdjustStyleContext(IFormView view, Long modelId) {
        this.view = view;
        this.isListPage = true;
        this.adjust = null;
        this.modelId = modelId;
    }

    public IFormView getView() {
        return view;
    }

    public Long getModelId() {
        return modelId;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public boolean isListPage() {
        return isListPage;
    }

    /** Whether the user may change the data shown. */
    public boolean isDataPerm() {
        return dataPerm;
    }

    public void setDataPerm(boolean dataPerm) {
        this.dataPerm = dataPerm;
    }
}
