/*
 * Stand-in for a report scheme (one batch of data reported to the master tenant) of the
 * platform's EPM base module (kd.epm.epbs): its batch, config and execute record.
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

public class McRptSchemeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long batchId;
    private String config;
    private Object detail;

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Object getDetail() {
        return detail;
    }

    public void setDetail(Object detail) {
        this.detail = detail;
    }
}
