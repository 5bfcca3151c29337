/*
 * Holds the dimensions of one model and indexes them by id, field mapping, number and short
 * number. The list is queried from "bcm_dimension" in dseq order and cached under
 * "SchemeContext.<model>", both in the global temporary cache and in the thread cache. Each
 * instance copies that list, so removals stay local, although the Dimension objects are shared.
 * Lookups by number, short number or field upper-case the key, find an id in a search map, then
 * read idMap. The exact-case maps are handed out only as copies, and removeIf keeps the list and
 * all seven maps in step.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 模型上下文
 */
public class SchemeContext implements Serializable {

    private final long model;

    private long templateId;

    private final List<Dimension> dimensions;

    private final String modelNumber;

    /**
     * The exact-case maps only back the copying getters.
     */
    private final Map<String,Long> fieldMap = new HashMap<>(16);

    private final Map<String,Long> numberMap = new HashMap<>(16);

    private final Map<String,Long> shortNumberMap = new HashMap<>(16);

    /**
     * Keys here are upper-cased with Locale.ENGLISH, so keys that differ only by case share one
     * entry and the last dimension wins.
     */
    private final Map<String, Long> searchFieldMap = new HashMap<>(16);

    private final Map<String,Long> searchNumberMap = new HashMap<>(16);

    private final Map<String,Long> searchShortNumberMap = new HashMap<>(16);

    private final Map<Long, Dimension> idMap = new HashMap<>(16);

    public static final String TEMPLATEID = "template";


    /**
     * Builds an empty context for model 0 with no dimensions, so every lookup returns null.
     */
    public SchemeContext() {
        this.model = 0L;
        this.dimensions = Collections.emptyList();
        this.modelNumber="test";
    }

    public static SchemeContext getInstance(long modelId){

        // Builds a new context, and its own maps, on each call.
        return new SchemeContext(modelId);
    }

    public static SchemeContext getInstanceThreadCahce(long modelId){
        // Within one thread every caller gets the same instance for a model, so removals made
        // through removeIf are seen by all of them.
        return (SchemeContext) ThreadCache.get("SchemeContext.get_"+modelId,()-> SchemeContext.getInstance(modelId));

    }

    @SdkDeprecated
    public SchemeContext(long model) {
        this.model = model;
        this.modelNumber = MemberReader.findModelNumberById(model);
        String cacheKey = "SchemeContext." + model;
        // Checks the thread cache first, then the global temporary cache, and queries only when
        // both miss.
        List<Dimension> dimListCache = (List) ThreadCache.get(cacheKey,()->
            (List) GlobalCacheServiceHelper
                .getCache(CacheTypeEnum.TemporaryCache)
                .getOrLoad(cacheKey, () -> {
                    DynamicObjectCollection dimDynList = QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq," +
                            "membermodel,issysdimension,name,number,fieldmapped", new QFilter("model", "=", model).toArray(), "dseq");
                    List<Dimension> dimList = new ArrayList<>(dimDynList.size());
                    // signSeq is the 0-based position in dseq order: dseq values 10, 20, 30 get
                    // signSeq 0, 1, 2.
                    int signSeq = 0;
                    for (DynamicObject p : dimDynList) {
                        Dimension dimension = new Dimension(p);
                        dimension.setSeq(p.getInt("dseq"));
                        dimension.setMembermodel(p.getString("membermodel"));
                        dimension.setSignSeq(signSeq++);
                        dimList.add(dimension);
                    }
                    return dimList;
                }));
        // Copies the list so that removeIf never changes the cached one.
        this.dimensions = new ArrayList<>(dimListCache);
        this.dimensions.forEach(p -> {
            idMap.put(p.getId(), p);
            searchFieldMap.put(p.getFieldmapped().toUpperCase(Locale.ENGLISH),p.getId());
            searchNumberMap.put(p.getNumber().toUpperCase(Locale.ENGLISH),p.getId());
            searchShortNumberMap.put(p.getShortnum().toUpperCase(Locale.ENGLISH),p.getId());
            fieldMap.put(p.getFieldmapped(), p.getId());
            numberMap.put(p.getNumber(), p.getId());
            shortNumberMap.put(p.getShortnum(), p.getId());
        });
    }

    public SchemeContext(long model,Object templateId) {
        this(model);
        // A null template gives 0; any other value must be a Long.
        this.templateId = templateId == null ? 0l : (Long) templateId;
    }

    /**
     * Returns true if at least one dimension matched; a match is removed from the list and from
     * every index.
     */
    public boolean removeIf(Predicate<? super Dimension> predicate) {
        Objects.requireNonNull(predicate);
        boolean isToRemove = false;
        Iterator<Dimension> iterator = dimensions.iterator();
        while (iterator.hasNext()){
            Dimension dimension = iterator.next();
            if (predicate.test(dimension)) {
                iterator.remove();
                isToRemove = true;
                idMap.remove(dimension.getId());
                searchFieldMap.remove(dimension.getFieldmapped().toUpperCase(Locale.ENGLISH));
                searchNumberMap.remove(dimension.getNumber().toUpperCase(Locale.ENGLISH));
                searchShortNumberMap.remove(dimension.getShortnum().toUpperCase(Locale.ENGLISH));
                fieldMap.remove(dimension.getFieldmapped());
                numberMap.remove(dimension.getNumber());
                shortNumberMap.remove(dimension.getShortnum());
            }
        }
        return isToRemove;
    }

    @SdkDeprecated
    public String getModelNumber() {
        return modelNumber;
    }

    @SdkDeprecated
    public List<Dimension> getDimensions() {
        // Returns a copy, so callers cannot change the context's list.
        return new ArrayList<>(dimensions);
    }

    public long getModel() {
        return model;
    }

    public Dimension getDimensionById(Long dimensionid) {
        // A null or unknown id gives null, which is what the number, short number and field
        // lookups return on a miss.
        return idMap.get(dimensionid);
    }

    public Dimension getDimensionByNumber(String dimnumber) {
        // Null input and unknown numbers both return null.
        if(dimnumber == null)
            return null;
        return getDimensionById(searchNumberMap.get(dimnumber.toUpperCase(Locale.ENGLISH)));
    }

    public Dimension getDimensionByShortNum(String shortNum) {
        if(shortNum == null)
            return null;
        return getDimensionById(searchShortNumberMap.get(shortNum.toUpperCase(Locale.ENGLISH)));
    }

    public Dimension getDimensionByField(String fieldKey) {
        if(fieldKey == null)
            return null;
        return getDimensionById(searchFieldMap.get(fieldKey.toUpperCase(Locale.ENGLISH)));
    }

    public Map<String, Long> getNumberMap() {
        return new HashMap<>(numberMap);
    }

    public Map<String, Long> getFieldMap() {
        return new HashMap<>(fieldMap);
    }

    public Map<String, Long> getShortNumberMap() {
        return new HashMap<>(shortNumberMap);
    }

    public Map<Long, Dimension> getDimensionMap() {
        return new HashMap<>(idMap);
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
