/*
 * A plain mutable holder for one CM056 row. All fields start null and are filled through the
 * setters.
 */
package kd.fi.bcm.common.config;

/**
 * A row of the same-period-last-year setting (CM056): in the scenario, the current period takes
 * last year's value of the exchange period.
 */
public class SamePeriodLastYearVo {

    /**
     * The scenario number. Its getter and setter keep the same sceario spelling, so callers must
     * use getSceario and setSceario.
     */
    private String sceario;
    private String currentPeriod;
    private String exchangePeriod;

    public String getSceario() {
        return sceario;
    }

    public void setSceario(String sceario) {
        this.sceario = sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public void setExchangePeriod(String exchangePeriod) {
        this.exchangePeriod = exchangePeriod;
    }
}
