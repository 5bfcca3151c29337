/*
 * Carries the target of an adjustment copy as plain nullable Long ids that a caller fills through
 * setters before handing the object on. Nothing here checks the ids or fills defaults, so every
 * field left unset stays null. The class is Serializable, so any field added must also be
 * serializable.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * Where copied adjustments go: the target scenario, year, period and org (with its consolidation
 * scheme), the currency entered amounts are in, and the catalog they are filed in.
 */
public class AdjustCopySetParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long tarScene;
    private Long tarYear;
    private Long tarPeriod;
    private Long tarOrg;
    /**
     * Kept apart from tarOrg, and neither setter touches the other, so a caller sets the org and
     * its consolidation scheme together.
     */
    private Long csl;
    private Long newInputCurrency;
    /**
     * Null is the "keep" value for this field and for newInputCurrency, so leaving the setter
     * uncalled is how a caller keeps the source setting.
     */
    private Long tarCalLog;

    public Long getTarScene() {
        return tarScene;
    }

    public void setTarScene(Long tarScene) {
        this.tarScene = tarScene;
    }

    public Long getTarYear() {
        return tarYear;
    }

    public void setTarYear(Long tarYear) {
        this.tarYear = tarYear;
    }

    public Long getTarPeriod() {
        return tarPeriod;
    }

    public void setTarPeriod(Long tarPeriod) {
        this.tarPeriod = tarPeriod;
    }

    public Long getTarOrg() {
        return tarOrg;
    }

    public void setTarOrg(Long tarOrg) {
        this.tarOrg = tarOrg;
    }

    /** The consolidation scheme of the target org. */
    public Long getCsl() {
        return csl;
    }

    public void setCsl(Long csl) {
        this.csl = csl;
    }

    /** The currency amounts are entered in for multi-currency adjustments; null keeps theirs. */
    public Long getNewInputCurrency() {
        return newInputCurrency;
    }

    public void setNewInputCurrency(Long newInputCurrency) {
        this.newInputCurrency = newInputCurrency;
    }

    /** The target catalog; null keeps theirs. */
    public Long getTarCalLog() {
        return tarCalLog;
    }

    public void setTarCalLog(Long tarCalLog) {
        this.tarCalLog = tarCalLog;
    }
}
