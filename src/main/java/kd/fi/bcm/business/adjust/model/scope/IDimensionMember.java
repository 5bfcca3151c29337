/*
 * Contract for one selection in a DimensionVersionScope: its apply type, its expansion into items
 * keyed by member id, display text and a select-range map. toNumberString gives an empty string
 * unless overridden.
 */
package kd.fi.bcm.business.adjust.model.scope;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * 维度成员组合条件
 */
public interface IDimensionMember extends Serializable {

    ExceptEnum getApplyType();

    Map<Long, SimpleItem> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition);

    String toPlantString(DimensionVersionScope ds, boolean isShowApplyType);

    Map<String, String> getSelectRange(DimensionVersionScope ds);

    default String toNumberString(DimensionVersionScope ds, boolean isShowApplyType) {
        return "";
    }
}
