/*
 * Holds one fixed member per dimension type in insertion order; adding a member for a type already
 * present replaces the earlier one, and getFixScopes exposes the live map rather than a copy.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;

/** The fixed members of a conversion: one member per dimension type (entity, year, period...). */
public class FixScopeParameter {

    private final Map<DimTypesEnum, SimpleVo> fixScopes = new LinkedHashMap<>(8);

    public void addFixScope(DimTypesEnum dimType, SimpleVo member) {
        fixScopes.put(dimType, member);
    }

    /** The fixed member of a dimension type, or null. */
    public SimpleVo getFixScopeByDimType(DimTypesEnum dimType) {
        return fixScopes.get(dimType);
    }

    public Map<DimTypesEnum, SimpleVo> getFixScopes() {
        return fixScopes;
    }
}
