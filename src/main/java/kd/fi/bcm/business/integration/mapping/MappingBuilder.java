/*
 * Reads the scheme and property from one MappingContext, checks every candidate against a key set
 * of the scheme's existing source|target pairs, builds unsaved bcm_isdimmap rows and saves them in
 * one call. Each new row's key is added to the same set, so a pair that appears twice in the
 * property is seeded once. Every dimension lookup queries the id and then loads the full object,
 * which costs two round trips per candidate.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Seeds the preset dimension mappings (bcm_isdimmap) of a scheme from its mapping property: a
 * single mapping for each one-to-one pair, a single mapping for each default source dimension,
 * and a target-default mapping for each default target dimension. Model dimensions come from
 * bcm_dimension, the other product's from the scheme's bcm_isbaseentlist; mappings the scheme
 * already has (same source and target dimension) are not seeded again.
 */
public class MappingBuilder {

    /**
     * Seeded mappings are written to this entity, and existing ones are read from it.
     */
    private static final String DIM_MAP = "bcm_isdimmap";

    /**
     * Fixed for the builder's life; each getInstance call makes a new builder.
     */
    private final MappingContext context;

    /**
     * Private, so callers go through getInstance.
     */
    private MappingBuilder(MappingContext context) {
        this.context = context;
    }

    public static MappingBuilder getInstance(MappingContext context) {
        return new MappingBuilder(context);
    }

    /**
     * Returns the rows it saved, or an empty array when nothing was new. Sequences continue from
     * the property's seq: for example, seq 1 with three new rows gives 2, 3 and 4.
     */
    public DynamicObject[] buildPreData() {
        DynamicObject scheme = context.getScheme();
        MappingProperty property = context.getProperty();
        // Keys are "srcId|tarId", with an empty side for an absent dimension, in the same form as
        // the keys built below.
        Set<String> existing = existingPairs(scheme.getPkValue());
        List<DynamicObject> rows = new ArrayList<>(16);
        int seq = property.getSeq();
        boolean srcNg = context.isSrcNg();
        // Pairs are {model dim, other dim}; srcNg decides which of the two becomes the source.
        for (String[] pair : property.getOnemappings()) {
            DynamicObject ngDim = modelDim(scheme, pair[0]);
            DynamicObject otherDim = baseDim(scheme, pair[1]);
            DynamicObject src = srcNg ? ngDim : otherDim;
            DynamicObject tar = srcNg ? otherDim : ngDim;
            // The pair is skipped when either dimension is absent, or when Set.add returns false
            // because the pair exists already or was seeded earlier in this call. Entity to Entity
            // and Entity to AccountBook both pass, because their other-side ids differ.
            if (src == null || tar == null || !existing.add(src.getPkValue() + "|" + tar.getPkValue())) {
                continue;
            }
            // Pre-increment, so the first row gets seq + 1.
            rows.add(newMapping(scheme, DimMappTypeEnum.SIMPLE.getCode(), ++seq, src, tar));
        }
        // Only def[0] is read; the key "srcId|" matches an existing mapping from that source whose
        // target is empty or zero.
        for (String[] def : property.getDefaultsrcmappings()) {
            DynamicObject src = srcNg ? modelDim(scheme, def[0]) : baseDim(scheme, def[0]);
            if (src != null && existing.add(src.getPkValue() + "|")) {
                rows.add(newMapping(scheme, DimMappTypeEnum.SIMPLE.getCode(), ++seq, src, null));
            }
        }
        // Target-default rows have no source, so their key is "|tarId".
        for (String[] def : property.getDefaulttargetmappings()) {
            DynamicObject tar = srcNg ? baseDim(scheme, def[0]) : modelDim(scheme, def[0]);
            if (tar != null && existing.add("|" + tar.getPkValue())) {
                rows.add(newMapping(scheme, DimMappTypeEnum.TARGET_DEFAULT.getCode(), ++seq, null, tar));
            }
        }
        DynamicObject[] result = rows.toArray(new DynamicObject[0]);
        // The save call is skipped when nothing new was built.
        if (result.length > 0) {
            SaveServiceHelper.save(result);
        }
        return result;
    }

    /**
     * Builds an unsaved row. With scheme number SCH and Entity to Entity, both number and name
     * come from "Entity,Entity", giving the number SCH-Entity,Entity; with one side null the comma
     * is dropped, giving SCH-Entity.
     */
    private static DynamicObject newMapping(DynamicObject scheme, String type, int seq, DynamicObject src, DynamicObject tar) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DIM_MAP);
        row.set("scheme", scheme);
        row.set("mappedtype", type);
        row.set("sequence", seq);
        // The comma appears only when both sides are present.
        String dims = (src == null ? "" : src.getString("number")) + (src != null && tar != null ? "," : "")
                + (tar == null ? "" : tar.getString("number"));
        row.set("number", scheme.getString("number") + "-" + dims);
        row.set("name", dims);
        // Only a present side gets an entry, so a default mapping leaves the other entry list
        // empty.
        if (src != null) {
            row.getDynamicObjectCollection("isdimmapsrcentry").addNew().set("srcdimension", src);
        }
        if (tar != null) {
            row.getDynamicObjectCollection("isdimmaptargentry").addNew().set("tagdimension", tar);
        }
        return row;
    }

    /**
     * Builds one key from each record the query returns, for every mapping of the scheme.
     */
    private static Set<String> existingPairs(Object schemeId) {
        Set<String> pairs = new HashSet<>(16);
        DynamicObjectCollection maps = QueryServiceHelper.query(DIM_MAP,
                "id,isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension", new QFilter[] { new QFilter("scheme", "=", schemeId) });
        for (DynamicObject map : maps) {
            Object src = map.get("isdimmapsrcentry.srcdimension");
            Object tar = map.get("isdimmaptargentry.tagdimension");
            // A null or "0" id counts as an empty side, so an unset dimension reference keys the
            // same way as the null sides in buildPreData.
            pairs.add((src == null || "0".equals(src.toString()) ? "" : src.toString()) + "|"
                    + (tar == null || "0".equals(tar.toString()) ? "" : tar.toString()));
        }
        return pairs;
    }

    private static DynamicObject modelDim(DynamicObject scheme, String number) {
        // The model field may hold a loaded object or a raw id; both reduce to the id for the
        // filter.
        Object model = scheme.get("model");
        Object modelId = model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model;
        // Matches by model and dimension number and fetches only the id; the full object is then
        // loaded so the mapping row can reference it and read its number.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) });
        return dim == null ? null : BusinessDataServiceHelper.loadSingle(dim.get("id"), "bcm_dimension");
    }

    private static DynamicObject baseDim(DynamicObject scheme, String number) {
        // Looks only in this scheme's own base entity list, so a dimension the product never
        // seeded there yields null and the candidate is skipped.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id",
                new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("number", "=", number) });
        return dim == null ? null : BusinessDataServiceHelper.loadSingle(dim.get("id"), "bcm_isbaseentlist");
    }
}
