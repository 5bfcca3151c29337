/*
 * Holds which member entities carry a consolidation scheme per member and which dimension types
 * open a scheme of their own, both as single-element unmodifiable collections.
 */
package kd.fi.bcm.common;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Dimensions with consolidation schemes (org views).
 */
public class DimensionConstant {

    /** The member entities that hold a consolidation scheme (cslscheme) per member. */
    public static final Set<String> includeCslDims = Collections.singleton("bcm_entitymembertree");
    /** The dimensions whose root members open a scheme of their own. */
    public static final List<DimTypesEnum> openSchemeDims = Collections.singletonList(DimTypesEnum.ENTITY);

    private DimensionConstant() {
    }
}
