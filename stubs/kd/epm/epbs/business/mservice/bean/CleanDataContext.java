/*
 * Stand-in for the clean-data context of the platform's EPM base module (kd.epm.epbs): the model
 * (and extension model) whose data is cleared, with the member scopes and the permitted scopes by
 * dimension number.
 */
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Map<String, List<MemberScope>> dimMemScopes;
    private Map<String, List<MemberScope>> cleanDimMemScopes;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, List<MemberScope>> getDimMemScopes() {
        return dimMemScopes;
    }

    public void setDimMemScopes(Map<String, List<MemberScope>> dimMemScopes) {
        this.dimMemScopes = dimMemScopes;
    }

    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public void setCleanDimMemScopes(Map<String, List<MemberScope>> cleanDimMemScopes) {
        this.cleanDimMemScopes = cleanDimMemScopes;
    }
}
