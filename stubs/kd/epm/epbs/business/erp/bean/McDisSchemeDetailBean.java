/*
 * Stand-in for a detail row of a distribution scheme of the platform's EPM base module
 * (kd.epm.epbs): one business object (entity number and id) to distribute under a strategy,
 * with its JSON config.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McDisSchemeDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityNumber;
    private String strategyNum;
    private Long bizId;
    private String config;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
