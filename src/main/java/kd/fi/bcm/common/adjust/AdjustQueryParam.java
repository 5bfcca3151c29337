/*
 * Holds the options of an adjustment query: the model, how heads and entries are loaded, and which
 * head and entry fields to read. Setters return the object so that calls can be chained. The two
 * field sets are handed out live, so callers may add to them directly or through the batch
 * methods.
 */
package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * What a query of adjustments reads: the fields of the heads and of the entries (all fields when
 * none are named), and how each is read.
 */
public class AdjustQueryParam {

    private long modelId;
    private AdjustLoadTypeEnum adjustLoadType = AdjustLoadTypeEnum.LoadNoFields;
    private AdjustLoadTypeEnum entryLoadType = AdjustLoadTypeEnum.LoadNoFields;
    /**
     * Insertion-ordered sets: a field added twice is kept once, in the place where it was first
     * added.
     */
    private final Set<String> headProperty = new LinkedHashSet<>();
    private final Set<String> entryProperty = new LinkedHashSet<>();

    public AdjustQueryParam(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public AdjustQueryParam setModelId(long modelId) {
        this.modelId = modelId;
        return this;
    }

    public AdjustLoadTypeEnum getAdjustLoadType() {
        return adjustLoadType;
    }

    public AdjustQueryParam setAdjustLoadType(AdjustLoadTypeEnum adjustLoadType) {
        this.adjustLoadType = adjustLoadType;
        return this;
    }

    public AdjustLoadTypeEnum getEntryLoadType() {
        return entryLoadType;
    }

    public AdjustQueryParam setEntryLoadType(AdjustLoadTypeEnum entryLoadType) {
        this.entryLoadType = entryLoadType;
        return this;
    }

    /** The head fields to read (changeable); empty for all. */
    public Set<String> getHeadProperty() {
        return headProperty;
    }

    /** The entry fields to read (changeable); every field of the entry when none were named. */
    public Set<String> getEntryProperty() {
        // The fill happens on the first call that finds the set empty, and it stays. Calling this
        // before addEntryFieldBatch therefore leaves every entry field in place, plus the added
        // ones. Add fields first to read only those.
        if (entryProperty.isEmpty()) {
            entryProperty.addAll(DynUtils.getDynamicTypeProperties("bcm_rptadjustdata"));
        }
        return entryProperty;
    }

    public void addHeadFieldBatch(Collection<String> fields) {
        headProperty.addAll(fields);
    }

    public void addEntryFieldBatch(Collection<String> fields) {
        entryProperty.addAll(fields);
    }
}
