/*
 * Gives each shared model its fixed id, as a long, through getModelId.
 */
package kd.fi.bcm.common.enums;

/**
 * The models every model shares rows with, by their fixed id. DIMENSION_VAR holds the system
 * variables that stand as members.
 */
public enum CommonModelEnum {

    DIMENSION_VAR(1L);

    private final long modelId;

    CommonModelEnum(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }
}
