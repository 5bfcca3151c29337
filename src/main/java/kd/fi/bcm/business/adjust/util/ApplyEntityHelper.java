/*
 * Builds the entity-dimension scope of the model from setting rows. Each row with a nonzero org id
 * adds one member range to a single DimensionScope, so the result covers every row. Rows are read
 * in list order and are not deduplicated.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The orgs a setting applies to: its rows each name an org (or a property value, with the
 * property under "pid"), a range ("scope") and whether the range applies or is left out
 * ("isexcept").
 */
public class ApplyEntityHelper {

    private ApplyEntityHelper() {
    }

    public static DimensionScope getApplyEntityScope(long modelId, List<Map<String, Object>> items) {
        DimensionScope scope = new DimensionScope(Long.toString(modelId),
                SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Entity"));
        for (Map<String, Object> item : items) {
            long memberId = LongUtil.toLongNoThrow(item.get("id"));
            if (memberId == 0L) {
                continue;
            }
            Object range = item.get("scope");
            // The isexcept value is turned into a string and mapped through ExceptEnum, and that
            // enum's code must parse as an int to become the apply type.
            int applyType = Integer.parseInt(ExceptEnum.getExcepByCode(String.valueOf(item.get("isexcept"))).getCode());
            // A missing or empty scope becomes range 0. Any other scope must be an integer string,
            // e.g. "2" gives 2, or parseInt throws.
            scope.addDimeMemRange(memberId, range == null || range.toString().isEmpty() ? 0 : Integer.parseInt(range.toString()),
                    applyType);
        }
        return scope;
    }
}
