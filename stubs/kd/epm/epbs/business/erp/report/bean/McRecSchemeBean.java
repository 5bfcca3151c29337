/*
 * Stand-in for a receive scheme (one received batch of reported data) of the platform's EPM
 * base module (kd.epm.epbs): its config, model, sending tenant and receive outcome.
 */
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;

public class McRecSchemeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private String config;
    private McTenantBean tenantBean;
    private McRecSchemeStatusEnum status;
    private int totalCount;
    private int failCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public McTenantBean getTenantBean() {
        return tenantBean;
    }

    public void setTenantBean(McTenantBean tenantBean) {
        this.tenantBean = tenantBean;
    }

    public McRecSchemeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(McRecSchemeStatusEnum status) {
        this.status = status;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
