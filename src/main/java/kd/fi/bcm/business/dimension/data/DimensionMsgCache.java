/*
 * Loads the dimensions of one model once, in the constructor, and answers later lookups from
 * memory. Nothing refreshes an instance, so it reflects the dimensions as they were when it was
 * built.
 */
package kd.fi.bcm.business.dimension.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系维度信息缓存：创建时读出体系的全部维度（id、编码、名称）
 */
public class DimensionMsgCache {

    /**
     * Keyed by dimension number. The linked map keeps the order in which the query returned the
     * rows, so both getAll methods list dimensions in that order. A repeated number keeps only the
     * last row.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>(16);

    public DimensionMsgCache(Long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            dimensions.put(dim.getString("number"), new Dimension(dim.getLong("id"), dim.getString("number"), dim.getString("name")));
        }
    }

    /**
     * 维度编码对应的维度id，体系无此维度时为 0
     */
    public long getDimId(String dimNumber) {
        Dimension dim = dimensions.get(dimNumber);
        return dim == null ? 0L : dim.getId();
    }

    public List<String> getAllDimension() {
        // Returns a copy, so callers may change the list without touching the cache.
        return new ArrayList<>(dimensions.keySet());
    }

    public Collection<Dimension> getAllDimensionMsg() {
        // Returns a live view of the cached values, not a copy.
        return dimensions.values();
    }

    public static class Dimension {
        private final Long id;
        private final String number;
        private final String name;

        public Dimension(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }
}
