/*
 * Stand-in for the distribution notice of the platform's EPM base module (kd.epm.epbs): the
 * batch a sub-tenant is told to receive, from which source model into which target model.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeNoticeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long batchId;
    private long srcModelId;
    private long tarModelId;
    private String tenantCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }
}
