/*
 * Holds the switches that a save of adjustments reads. Every flag starts false, so a freshly built
 * object asks only for the plain save, and a caller turns each extra step on through its setter.
 * The class is Serializable and holds only primitives.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/** What saving adjustments does besides saving: rebuild links, rate differences, order, submit, audit. */
public class AdjustDataSaveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auditing and submitting are separate flags with nothing here tying them together, so a
     * caller that wants both sets both.
     */
    private boolean autoAudit;
    private boolean autoSubmit;
    private boolean autoCreateRiff;
    private boolean keepMotify;
    private boolean rebuildLinkMap;
    private boolean resetGmSeq;

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    /** Whether rate differences are generated again. */
    public boolean isAutoCreateRiff() {
        return autoCreateRiff;
    }

    public void setAutoCreateRiff(boolean autoCreateRiff) {
        this.autoCreateRiff = autoCreateRiff;
    }

    /** Whether rows changed by hand are kept when rows are generated again. */
    public boolean isKeepMotify() {
        return keepMotify;
    }

    public void setKeepMotify(boolean keepMotify) {
        this.keepMotify = keepMotify;
    }

    /** Whether the linked adjustments are built again. */
    public boolean isRebuildLinkMap() {
        return rebuildLinkMap;
    }

    public void setRebuildLinkMap(boolean rebuildLinkMap) {
        this.rebuildLinkMap = rebuildLinkMap;
    }

    /** Whether the rows are numbered again in group order. */
    public boolean isResetGmSeq() {
        return resetGmSeq;
    }

    public void setResetGmSeq(boolean resetGmSeq) {
        this.resetGmSeq = resetGmSeq;
    }
}
