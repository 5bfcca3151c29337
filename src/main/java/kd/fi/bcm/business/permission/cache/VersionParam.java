/*
 * Groups the model, scenario, year and period ids, fixed at construction, with a parent id that
 * alone can change afterwards.
 */
package kd.fi.bcm.business.permission.cache;

/**
 * 内部往来（IC）成员版本范围参数：模型、情景、年、期间，以及所查的上级成员id（0 表示全部）
 */
public class VersionParam {

    private final long modelId;
    private final long sceneId;
    private final long yearId;
    private final long periodId;
    /**
     * Not set by the constructor, so it is 0 until setParentId is called.
     */
    private long parentId;

    public VersionParam(long modelId, long sceneId, long yearId, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
