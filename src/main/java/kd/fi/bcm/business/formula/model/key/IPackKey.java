package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * One combination of floating members that collected formula results are read for.
 */
public interface IPackKey {

    /**
     * The result keys of a formula for this combination.
     */
    @SuppressWarnings("rawtypes")
    List<String> getKey(IFormula formula, Map glDimToBcmDim, HashMultimap glDimBcmMem2GlMems, Table param2BcmDim);

    /**
     * Like getKey, without parameter dimensions, narrowed to the keys present in the collected
     * results.
     */
    List<String> getKeyByRes(IFormula formula, Map<String, String> glDimToBcmDim,
                             HashMultimap<String, String> glDimBcmMem2GlMems, Object collects);
}
