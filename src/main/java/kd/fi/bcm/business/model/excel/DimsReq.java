/*
 * Carries the target dimension members of one formula collection from the caller to the write
 * step. The core members are fixed at construction. Process and audit are set later, only when the
 * filter area names them, and stay null otherwise. The ids are boxed Long values, so any of them
 * may be null if the caller passes null.
 */
package kd.fi.bcm.business.model.excel;

import java.util.Map;

/**
 * The dimension members a formula collection writes to: model (id and number, the cube),
 * organisation, year, period, scenario and currency, the user-defined dimensions and the checked
 * dimensions named in the filter area, and process and audit trail when named.
 */
public class DimsReq {

    private final Long modelId;
    private final String cube;
    private final Long orgId;
    private final String orgNum;
    private final Long yearId;
    private final Long periodId;
    private final Long sceneId;
    private final String currency;
    /**
     * Both maps are stored by reference, keyed by dimension with the member as value. Changes the
     * caller makes after construction are visible here.
     */
    private final Map<String, String> userDefineDim2Mem;
    private final Map<String, String> dim2mem;
    /**
     * Null until setProcess is called, which lets readers tell an unnamed process from a named
     * one.
     */
    private String process;
    private String audit;

    public DimsReq(Long modelId, String cube, Long orgId, String orgNum, Long yearId, Long periodId, Long sceneId,
            String currency, Map<String, String> userDefineDim2Mem, Map<String, String> dim2mem) {
        this.modelId = modelId;
        this.cube = cube;
        this.orgId = orgId;
        this.orgNum = orgNum;
        this.yearId = yearId;
        this.periodId = periodId;
        this.sceneId = sceneId;
        this.currency = currency;
        this.userDefineDim2Mem = userDefineDim2Mem;
        this.dim2mem = dim2mem;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCube() {
        return cube;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public String getCurrency() {
        return currency;
    }

    public Map<String, String> getUserDefineDim2Mem() {
        return userDefineDim2Mem;
    }

    public Map<String, String> getDim2mem() {
        return dim2mem;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }
}
