/*
 * Keeps named Guava caches per request id: each cache is filled once from a supplier and then read
 * through its map view. getFieldMap lists the model's user-defined dimensions in dseq order and
 * assigns them effectivecombinationc1, c2 and so on. getAllDimShortNumber collects every dimension
 * short number of the model. A request's entry stays in the static map until clear runs for that
 * same request.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @class: UserDefinedDimShortNumAndFieldMapCache
 * @desc: 自定义维度简写号-字段号的映射cache
 */
@SdkDeprecated
public class UserDefinedDimShortNumAndFieldMapCache {
    /**
     * Outer key is the request id and inner key the cache name; the inner HashMaps are guarded by
     * synchronized blocks on themselves.
     */
    private static Map<String, Map<String, Cache>> REQUEST_CACHES = Collections.synchronizedMap(new HashMap<>(10));

    @SdkDeprecated
    public static void clear(){
        RequestContext rq = RequestContext.get();
        // Holding this lock keeps removal from interleaving with the creation of a request's map
        // in getOrLoadCache.
        synchronized (REQUEST_CACHES){
            Map<String, Cache> cache = REQUEST_CACHES.get(rq.getRequestId());
            if(Objects.nonNull(cache)){
                REQUEST_CACHES.remove(rq.getRequestId());
                cache.values().forEach(x -> x.cleanUp());
                cache.clear();
            }
        }
    }

    /**
     * 获取cache名字空间, 同一个请求的调用空间, 可以有多个名字的cache, 但不能重复
     * @param cacheName cache名字
     * @param dataMapSupplier dataMap生成函数
     * @param <K> K
     * @param <V> V
     * @return cache
     */
    private static <K, V> Cache<K,V> getOrLoadCache(String cacheName, Supplier<Map<K,V>> dataMapSupplier){
        String requestId = RequestContext.get().getRequestId();
        // Unlocked read first, then a locked re-check, so concurrent callers in one request create
        // only one inner map.
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if(Objects.isNull(cacheMap)){
            synchronized (REQUEST_CACHES){
                if(!REQUEST_CACHES.containsKey(requestId)){
                    REQUEST_CACHES.put(requestId, new HashMap<>(3));
                }
            }
            cacheMap = REQUEST_CACHES.get(requestId);
        }

        Cache cache = cacheMap.get(cacheName);
        if(Objects.isNull(cache)){
            // The supplier runs inside this lock, so it runs at most once per name; other loaders
            // in the same request wait for its query.
            synchronized (cacheMap){
                if(!cacheMap.containsKey(cacheName)){
                    Cache<K, V> tempCache = CacheBuilder.newBuilder().recordStats()
                            .expireAfterAccess(30, TimeUnit.MINUTES)
                            .build();
                    // Entries are put in bulk with no loader, so an entry idle for 30 minutes
                    // drops out of the map rather than being reloaded.
                    tempCache.putAll(dataMapSupplier.get());
                    cacheMap.put(cacheName, tempCache);
                }
            }
            cache = cacheMap.get(cacheName);
        }
        return cache;
    }

    /**
     * Removes one named cache of the current request, so the next lookup under that name runs its
     * supplier again; it does nothing if the request has no caches yet.
     */
    private static void retireSpecificCache(String cacheName){
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if (Objects.nonNull(cacheMap)){
            cacheMap.remove(cacheName);
        }
    }

    public static Map<String, String> getFieldMap(long modelId){
        // The model id in the name gives each model its own cache.
        return getOrLoadCache("userDefined2FieldCache_" + modelId, () -> {
            QFilter modelQf = new QFilter("model", QCP.equals, modelId);
            QFilter entityQf = new QFilter("membermodel", QCP.equals, "bcm_userdefinedmembertree");
            DynamicObjectCollection userDimensions = QueryServiceHelper.query("bcm_dimension",
                    "id,shortnumber",
                    new QFilter[]{modelQf, entityQf},
                    "dseq");

            Map<String, String> dimensionFieldMap = new HashMap<>();
            // Example: three user-defined dimensions in dseq order get c1, c2 and c3. If a short
            // number repeats, the later row overwrites the earlier one, but n still advances.
            int n = 1;
            for (DynamicObject userDimension : userDimensions) {

                StringBuilder value = new StringBuilder("effectivecombinationc");
                dimensionFieldMap.put(userDimension.getString("shortnumber"), value.append(n).toString());
                n++;
            }

            return dimensionFieldMap;
        }).asMap();
    }


    public static Set<String> getAllDimShortNumber(long modelId){
        // Only the keys are used, so rows with the same short number collapse into one.
        return getOrLoadCache("allDims_" + modelId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", QCP.equals, modelId);
            DynamicObjectCollection dimQuery = QueryServiceHelper.query("bcm_dimension", "shortnumber",
                    qfBuilder.toArray());

            Map<String, DynamicObject> ans = new HashMap<>(16);
            for (DynamicObject dynamicObject : dimQuery) {
                ans.put(dynamicObject.getString("shortnumber"), dynamicObject);
            }

            return ans;
        }).asMap().keySet();
    }


}
