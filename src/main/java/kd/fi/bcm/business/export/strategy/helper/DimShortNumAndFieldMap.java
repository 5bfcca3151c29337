/*
 * Maps dimension short numbers of one model to their "effectivecombination" column fields, and
 * works out which dimensions should be hidden. The constructor fills seven fixed entries and then
 * merges them with the model's user-defined entries, which come from the request-scoped cache,
 * into one immutable lookup. The hidden set has two parts: mapped short numbers missing from the
 * model's dimension list, and the custom "C" slots left over above the model's count of
 * user-defined dimensions.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.export.EffectiveDimensionEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @class: DimShortNumAndFieldMap
 * @desc: 维度简写和字段的映射
 */
@SdkDeprecated
public class DimShortNumAndFieldMap {
    private long modelId;

    /**
     * Must be filled before the merge in setUserDefinedDimShortNumFieldMap, which copies it; the
     * constructor keeps that order.
     */
    private Map<String, String> fixedDimShortNumAndFieldMap = new HashMap<>(16);
    /**
     * Merged lookup: a user-defined short number equal to a fixed key replaces the fixed field,
     * because its putAll runs second.
     */
    private Map<String, String> dimShortNumAndFieldMap;
    private int userDefinedDimsSize = 0;
    /**
     * Number of custom dimension slots; slots from userDefinedDimsSize+1 up to this value count as
     * hidden.
     */
    private int userDefinedDimTotalSize = 6;

    @SdkDeprecated
    public DimShortNumAndFieldMap(long modelId){
        this.modelId = modelId;

        setFixedDimShortNumFieldMap();
        setUserDefinedDimShortNumFieldMap(modelId);
    }

    private void setFixedDimShortNumFieldMap(){
        fixedDimShortNumAndFieldMap.put("CT", "effectivecombinationct");
        fixedDimShortNumAndFieldMap.put("DS", "effectivecombinationds");
        fixedDimShortNumAndFieldMap.put("AT", "effectivecombinationat");
        fixedDimShortNumAndFieldMap.put("IC", "effectivecombinationic");
        fixedDimShortNumAndFieldMap.put("MG", "effectivecombinationmg");
        fixedDimShortNumAndFieldMap.put("A", "effectivecombinationa");
        fixedDimShortNumAndFieldMap.put("P", "effectivecombinationp");
    }

    private void setUserDefinedDimShortNumFieldMap(long modelId){
        Map<String, String> userDefinedDimShortNumAndFieldMap = UserDefinedDimShortNumAndFieldMapCache.getFieldMap(modelId);
        userDefinedDimsSize = userDefinedDimShortNumAndFieldMap.size();

        Map<String, String> tempMap = new HashMap<>(16);
        if (userDefinedDimShortNumAndFieldMap != null){
            tempMap.putAll(fixedDimShortNumAndFieldMap);
            tempMap.putAll(userDefinedDimShortNumAndFieldMap);
        }

        dimShortNumAndFieldMap = ImmutableMap.copyOf(tempMap);
    }

    @SdkDeprecated
    public String getColFieldByDimShortNumber(String shortNumber){
        // Returns null for a short number that is in neither the fixed nor the user-defined
        // mapping.
        return dimShortNumAndFieldMap.get(shortNumber);
    }

    /**
     * 应该隐藏的维度
     */
    @SdkDeprecated
    public Map<String, String> getShouldHiddenDimShortNumAndFieldMap(){
        // Short numbers of the dimensions that the model, found through its number, actually has.
        Set<String> allShowDims = new HashSet<>(MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId)).keySet());
        Set<String> allValidDims = new HashSet<>(dimShortNumAndFieldMap.keySet());

        // Leaves only mapped short numbers the model lacks.
        allValidDims.removeAll(allShowDims);

        Set<String> shouldHiddenUserDefinedDims = addShouldHiddenUserDefinedDims();
        allValidDims.addAll(shouldHiddenUserDefinedDims);

        Map<String, String> ans = new HashMap<>(allValidDims.size());
        Map<String,String> enumMap = EffectiveDimensionEnum.getAllEnumMap("dimension");

        for (String validDim : allValidDims){
            // The value comes from the "dimension" enum map and is null for a key that map does
            // not hold.
            ans.put(validDim, enumMap.get(validDim));
        }

        return ans;
    }

    private Set<String> addShouldHiddenUserDefinedDims() {
        // Example: with 4 user-defined dimensions, size is 2 and the loop adds C6 then C5.
        int size = userDefinedDimTotalSize - userDefinedDimsSize;
        Set<String> ans = new HashSet<>(size);

        for (int i = 0; i < size; i++) {
            ans.add("C" + (userDefinedDimTotalSize - i));
        }

        return ans;
    }

}
