/*
 * Stand-in for the multi-tenant distribution scheme bean of the platform's EPM base module
 * (kd.epm.epbs): the scheme and the model it distributes.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long modelId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
