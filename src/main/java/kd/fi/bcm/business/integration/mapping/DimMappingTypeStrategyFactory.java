/*
 * Maps a mapping type code to one of two shared strategy instances.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The strategy of a dimension mapping type code: combined and special mappings are combined
 * mappings; single and target-default mappings are single mappings.
 */
class DimMappingTypeStrategyFactory {

    /**
     * Created once when the class loads and shared by every caller.
     */
    private static final DimMappingTypeStrategy COMBINE = new CombineMapping();
    private static final DimMappingTypeStrategy SINGLE = new SingleMapping();

    private DimMappingTypeStrategyFactory() {
    }

    static DimMappingTypeStrategy getInstance(String mappedType) {
        // equals is called on the enum codes, so a null mappedType is allowed; null and any
        // unknown code fall through to SINGLE.
        if (DimMappTypeEnum.COMBO.getCode().equals(mappedType) || DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)) {
            return COMBINE;
        }
        return SINGLE;
    }
}
