/*
 * Builds the field lists used to query adjustment headers ("bcm_rptadjust") and their data rows
 * ("bcm_rptadjustdata"). Callers can add fields explicitly. When a list is still empty, its getter
 * fills it once, either from DynUtils dynamic type properties (load type 3) or from entity
 * metadata. Fields registered as extras are removed on every getter call, so they never appear in
 * the returned sets. The Str getters join those sets with commas.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 调整单据查询参数对象
 *
 */
@Deprecated
public class AdjustOperQueryParam {

    private long modelId;
    /**
     * Header fields to load. Anything added here suppresses the default fill, because
     * getAdjustProperty only fills an empty set.
     */
    private final Set<String> adjustProperty = new HashSet<>(16);
    private final Set<String> adjustDataProperty = new HashSet<>(16);
    /**
     * Fields subtracted from the base sets on each getter call. Adding an extra later still takes
     * effect on the next call.
     */
    private final Set<String> extraAdjustProperty = new HashSet<>(16);
    private final Set<String> extraAdjustDataProperty = new HashSet<>(16);
    private boolean isBatch;
    /**
     * Load type 3 picks the DynUtils property source; any other value reads the cached entity
     * metadata.
     */
    private int loadType = 0;

    public AdjustOperQueryParam(boolean isBatch, int loadType) {
        this.isBatch = isBatch;
        this.loadType = loadType;
    }

    public AdjustOperQueryParam setModelId(long modelId) {
        this.modelId = modelId;
        return this;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * 增加额外字段
     */
    public void addExtraAdjustField(String adjustField) {
        this.extraAdjustProperty.add(adjustField);
    }

    public void addExtraAdjustDataField(String adjustDataField) {
        this.extraAdjustDataProperty.add(adjustDataField);
    }

    public void addAdjustField(String adjustDataField) {
        this.adjustProperty.add(adjustDataField);
    }


    public boolean hasAdjustField() {
        return !adjustProperty.isEmpty();
    }

    public void addEntryField(String adjustDataField) {
        adjustDataProperty.add(adjustDataField);
    }


    public boolean hasEntryField() {
        return !adjustDataProperty.isEmpty();
    }

    public String getAdjustFieldStr() {
        return String.join(",", getAdjustProperty());
    }

    /**
     * Mutates and returns the stored set, so the default fill is kept and setLoadType after the
     * first call does not refill it. If every added field is also an extra, the set ends up empty
     * and the next call fills it from metadata.
     */
    public Set<String> getAdjustProperty() {
        if (CollectionUtils.isEmpty(adjustProperty)) {
            if (loadType == 3) {
                adjustProperty.addAll(DynUtils.getDynamicTypeProperties("bcm_rptadjust"));
            } else {
                // Only header fields with a non-empty alias are kept. Data rows below take every
                // field.
                adjustProperty.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().entrySet()
                        .stream().filter(p -> StringUtils.isNotEmpty(p.getValue().getAlias())).map(Map.Entry::getKey).collect(Collectors.toSet()));
            }
        }
        //每次移除之前设置的额外字段，这样不用担心覆盖问题
        this.adjustProperty.removeAll(extraAdjustProperty);

        return adjustProperty;
    }

    public String getEntryFieldStr() {
        return String.join(",", getAdjustDataProperty());
    }

    /**
     * Same fill-once-then-subtract logic as getAdjustProperty, applied to the data row fields.
     */
    public Set<String> getAdjustDataProperty() {
        if (CollectionUtils.isEmpty(adjustDataProperty)) {
            if (loadType == 3) {
                adjustDataProperty.addAll(DynUtils.getDynamicTypeProperties("bcm_rptadjustdata"));
            } else {
                adjustDataProperty.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
            }
        }
        //每次移除之前设置的额外字段，这样不用担心覆盖问题
        this.adjustDataProperty.removeAll(extraAdjustDataProperty);
        return adjustDataProperty;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean batch) {
        isBatch = batch;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }
}
