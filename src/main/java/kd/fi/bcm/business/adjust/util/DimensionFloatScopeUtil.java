/*
 * Holds a fixed set of dimension type numbers (scenario, year, period, process, entity and
 * currency), built once when the class loads and handed out by a static getter.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;

public class DimensionFloatScopeUtil {

    private final static Set<String> noSupportDimensionSet = new HashSet<>();
    static {
        noSupportDimensionSet.add(DimTypesEnum.SCENARIO.getNumber());
        noSupportDimensionSet.add(DimTypesEnum.YEAR.getNumber());
        noSupportDimensionSet.add(DimTypesEnum.PERIOD.getNumber());
        noSupportDimensionSet.add(DimTypesEnum.PROCESS.getNumber());
        noSupportDimensionSet.add(DimTypesEnum.ENTITY.getNumber());
        noSupportDimensionSet.add(DimTypesEnum.CURRENCY.getNumber());
    }


    /**
     * The function type argument is not read; every caller receives the same set instance.
     */
    public static Set<String> getNoSupportDimensionSet(AdjustFunctionTypeEnum functionTypeEnum) {
        return noSupportDimensionSet;
    }
}
