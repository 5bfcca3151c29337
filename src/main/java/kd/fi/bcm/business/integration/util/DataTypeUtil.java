/*
 * Works out a cell's data type from its dimension members by checking a model's dimensions in turn
 * and caching the lookups per thread. The dimension list is the model's preset dimensions followed
 * by its user-defined ones. Each dimension is paired with the member given for it and asked for
 * that member's type, stopping at the first type that is not DEFAULT. Per-dimension
 * DataTypeCacheInfo objects sit in a map keyed by dimension number, passed in by the caller or
 * taken from the thread cache. The user-defined dimension list is cached per thread under a key
 * that includes the model id.
 */
package kd.fi.bcm.business.integration.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataTypeUtil {

    /**
     * Thread-cache key under which the dimension-to-DataTypeCacheInfo map is stored.
     */
    private static final String dimDataTypeCache = "dimCacheInfo";
    /**
     * Key prefix for the per-model list of user-defined dimensions; model 42 uses the key
     * userdefineddim42.
     */
    public static final String USER_DEFINED_DIM = "userdefineddim";

    public static DataTypeEnum getDataTypeThreadCache(long modelId, Map<String, String> dim2Members, HashMap<String, DataTypeCacheInfo> cachemap) {
        DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
        boolean isCache = false;
        // A non-empty map from the caller is used and filled directly and is never written to the
        // thread cache. A null or empty one is replaced by the thread's map.
        if (cachemap==null||cachemap.size()==0) {
            isCache = true;
            cachemap = getDataTypeThreadCache();
        }
        List<String> dimNumbers = new ArrayList<>();
        // Preset dimensions come first, so they decide the result before any user-defined
        // dimension is checked.
        dimNumbers.addAll(getPreSetDimensions(modelId));
        dimNumbers.addAll(getUserDefinedThreadCache(modelId));
        Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
        int index = 0;
        for (String dimNumber : dimNumbers) {
            // A dimension with no entry in dim2Members is paired with a null member number, which
            // is still passed to the lookup.
            resultMap[index++] = new AbstractMap.SimpleEntry<String, String>(dimNumber,dim2Members.get(dimNumber));
        }
        DataTypeEnum dataTypeEnum = null;
        for(int i = 0 ; i <resultMap.length ;i++){
            String dim = resultMap[i].getKey();
            String memberNumber = resultMap[i].getValue();
            dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
            // The first non-DEFAULT type wins: if A gives DEFAULT and B gives another type, that
            // type is returned and later dimensions are not checked.
            if (dataTypeEnum != defaultType){
                return dataTypeEnum;
            }
        }
        // Reached only when every dimension gave DEFAULT, so a newly created map is put into the
        // thread cache only here. An existing cached map already holds the new entries because it
        // is the same instance.
        if (isCache) {
            cacheDataTypeInfo2Thread(cachemap);
        }
        return defaultType;
    }

    public static List<String> getPreSetDimensions(long modelId) {
        return DataTypeEnum.getDataTypePerSetDims(modelId);
    }

    /**
     * Returns the dimension data type cache of the current thread, or a new empty map.
     *
     * @return
     */
    public static HashMap<String, DataTypeCacheInfo> getDataTypeThreadCache() {
        Object dimCacheInfo = ThreadCache.get(dimDataTypeCache);
        HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);
        if (dimCacheInfo != null) {
            // The stored map itself is returned, so entries that callers add stay visible to later
            // calls on the same thread.
            return (HashMap<String, DataTypeCacheInfo>) dimCacheInfo;
        }
        return cachemap;
    }

    private static List<String> getUserDefinedThreadCache(long modelId) {
        // The supplier reads the same key again and queries bcm_dimension only when the stored
        // value is null or casting it throws.
        return (List<String>) ThreadCache.get(USER_DEFINED_DIM+modelId, () -> {
            List<String> userDefined = null;
            boolean reloadFromDb = false;
            Object cachedValue = ThreadCache.get(USER_DEFINED_DIM+modelId);
            try{
               if(cachedValue != null){
                   userDefined = (List<String>)cachedValue;
               } else {
                   reloadFromDb = true;
               }
            } catch (Exception ex){
                reloadFromDb = true;
            }
            if (reloadFromDb){
                userDefined = new ArrayList<>(10);
                // Loads the number of each dimension of the model and keeps those whose member
                // entity is the user-defined member tree.
                QFilter qFilter = new QFilter("model", "=", modelId);
                Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache(
                        "bcm_dimension",
                        "number",
                        new QFilter[] { qFilter },
                        "dseq"
                ).values();
                for (DynamicObject dot : col) {
                    if(isUserDefinedDim(dot.getString("number"))){
                        userDefined.add(dot.getString("number"));
                    }
                }
                // Stores the loaded list so later calls for the same model on this thread skip the
                // query.
                ThreadCache.put(USER_DEFINED_DIM+modelId,userDefined);
            }
            return userDefined;
        });
    }

    private static boolean isUserDefinedDim(String number) {
        return "bcm_userdefinedmembertree".equals(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(number));
    }

    private static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber, HashMap<String, DataTypeCacheInfo> cachemap) {
        // Creates one DataTypeCacheInfo per dimension on first use and reuses it for later members
        // of the same dimension.
        if (cachemap.get(dimNumber) == null) {
            DataTypeCacheInfo acctCacheInfo = new DataTypeCacheInfo(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
            cachemap.put(dimNumber, acctCacheInfo);
        }
        return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber);
    }

    private static void cacheDataTypeInfo2Thread(HashMap<String, DataTypeCacheInfo> cachemap) {
        ThreadCache.put(dimDataTypeCache, cachemap);
    }

}
