package kd.fi.bcm.common.dynamicObjectModel;

/**
 * How records are read (see LoadStrategyFactory).
 */
public enum AdjustLoadTypeEnum {
    /** As data set rows of the selected fields (DataSetDynamicModel). */
    DataSetRow,
    /** As whole data objects, not limited to selected fields (LoadDynamicModel). */
    LoadNoFields
}
