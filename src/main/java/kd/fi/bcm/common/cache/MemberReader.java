/*
 * Builds and serves the model, dimension and member-tree lookups used across the application.
 * Models are read one row at a time into the common cache under
 * "MemberReader#model#<field>#<value>"; a model's dimension map and each dimension's tree live in
 * the dimension member cache under keys that start with the model number. A member lookup resolves
 * the model number, then the dimension's member entity, then the tree through tree(...), which
 * runs buildTree on a miss. Member lookups never return null: a miss is
 * IDNumberTreeNode.NotFoundTreeNode, compared by identity, and the nodes and cached maps handed
 * out are shared by all callers.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.cache.entity.EntityChangeRecord;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads the models, their dimensions and the dimension member trees (the bcm_*membertree
 * entities) and keeps them in the dimension member cache, per model: a tree is loaded once and
 * served from the cache until {@code GlobalCacheServiceHelper.getDimMemberCache()} drops the
 * model's keys (they all start with the model number).
 */
public class MemberReader {

    private static final String MODEL_ENTITY = "bcm_model";
    private static final String DIMENSION_ENTITY = "bcm_dimension";
    private static final String PROPERTY_ENTITY = "bcm_definedproperty";
    private static final String PROPERTY_VALUE_ENTITY = "bcm_definedpropertyvalue";
    /**
     * Member entity of user-defined dimensions, also used to pick those dimensions out of the
     * model's dimension map.
     */
    private static final String USERDEFINED_ENTITY = "bcm_userdefinedmembertree";

    /**
     * Columns every tree query reads; buildTree appends the entity's extra fields and its custom
     * property columns after them.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,level,dseq,isleaf,storagetype,aggoprt,copyfrom";
    /** Fields read into the node properties, per member entity. */
    private static final Map<String, List<String>> EXTRA_FIELDS = new HashMap<>();
    /** Flag fields: read as Boolean (false when not set), as the callers unbox them. */
    private static final Set<String> BOOLEAN_FIELDS = new HashSet<>(java.util.Arrays.asList(
            "isexchangerate", "isversioned", "baldirection", "accountpart.isaccountoffset"));
    /** Property names that differ from the field they are read from. */
    private static final Map<String, String> PROPERTY_ALIAS = new HashMap<>();

    static {
        // Keyed by member entity number; an entity without an entry is read with MEMBER_FIELDS and
        // its custom property columns only.
        EXTRA_FIELDS.put(DimEntityNumEnum.ENTITY.getEntityNum(), list("currency.number", "cslscheme.id", "cslscheme.number", "isexchangerate"));
        EXTRA_FIELDS.put(DimEntityNumEnum.SCENARIO.getEntityNum(), list("isversioned", "scenequote.id"));
        EXTRA_FIELDS.put(DimEntityNumEnum.AUDITTRIAL.getEntityNum(), list("datasource"));
        EXTRA_FIELDS.put(DimEntityNumEnum.ACCOUNT.getEntityNum(),
                list("datatype", "iscaltype", "drcrdirect", "accountpart.isaccountoffset", "exchange", "entryrate", "ismerge"));
        EXTRA_FIELDS.put(DimEntityNumEnum.PERIOD.getEntityNum(), list("isadjust", "relatednumber", "effmonth", "effday", "expmonth", "expday"));
        EXTRA_FIELDS.put(DimEntityNumEnum.CHANGETYPE.getEntityNum(), list("changeway", "ismerge", "baldirection"));
        EXTRA_FIELDS.put(DimEntityNumEnum.MULTIGAAP.getEntityNum(), list("ismerge"));
        EXTRA_FIELDS.put(DimEntityNumEnum.DATASORT.getEntityNum(), list("ismerge"));
        EXTRA_FIELDS.put(USERDEFINED_ENTITY, list("datatype", "ismerge", "baldirection"));
        // The property value entity's property number is stored under "property.number" through
        // PROPERTY_ALIAS.
        EXTRA_FIELDS.put(PROPERTY_VALUE_ENTITY, list("propertyid.number"));
        PROPERTY_ALIAS.put("propertyid.number", "property.number");
    }

    private MemberReader() {
    }

    private static List<String> list(String... fields) {
        // Arrays.asList gives a fixed-size list, which is why buildTree copies it before adding
        // custom property columns.
        return java.util.Arrays.asList(fields);
    }

    // ------------------------------------------------------------------ models

    private static DynamicObject loadModel(String field, Object value) {
        // A null value returns before any key is built, so no query runs for it.
        if (value == null) {
            return null;
        }
        // The field is part of the key, so id 5 and number "5" are cached apart.
        String key = "MemberReader#model#" + field + "#" + value;
        // LocalCache does not store a null load, so an unknown model is queried again on every
        // call.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(key,
                () -> QueryServiceHelper.queryOne(MODEL_ENTITY, "id,number,shownumber,name", new QFilter(field, "=", value).toArray()));
    }

    private static DynamicObject modelById(Object modelId) {
        // LongUtil.toLong decides what counts as an id; a null result means no model.
        Long id = LongUtil.toLong(modelId);
        return id == null ? null : loadModel("id", id);
    }

    public static String findModelNumberById(Object modelId) {
        DynamicObject model = modelById(modelId);
        return model == null ? null : model.getString("number");
    }

    /** The number that the model shows to users. */
    public static String findModelSNumberById(Object modelId) {
        DynamicObject model = modelById(modelId);
        return model == null ? null : model.getString("shownumber");
    }

    public static String findDMModelSNumberById(Object modelId) {
        return findModelSNumberById(modelId);
    }

    public static Long findModelIdByNum(String modelNum) {
        DynamicObject model = loadModel("number", modelNum);
        // An unknown number gives 0L, not null; callers then filter on model 0.
        return model == null ? 0L : model.getLong("id");
    }

    public static Long findModelIdByShowNum(String showNumber) {
        DynamicObject model = loadModel("shownumber", showNumber);
        return model == null ? 0L : model.getLong("id");
    }

    public static String findModelNumberByShowNum(String showNumber) {
        DynamicObject model = loadModel("shownumber", showNumber);
        return model == null ? null : model.getString("number");
    }

    // ------------------------------------------------------------------ dimensions

    /** The model's dimensions by number, in dimension order. */
    public static Map<String, DynamicObject> getDimDyoByModelId(Long modelId) {
        // Dimensions are cached by model number, so the id is turned into a number first; an
        // unknown id gives a fresh empty map.
        String modelNum = findModelNumberById(modelId);
        if (modelNum == null) {
            return new LinkedHashMap<>();
        }
        // Returns the cached map itself, shared by every caller, so it must not be changed.
        return dimensions(modelNum);
    }

    private static Map<String, DynamicObject> dimensions(String modelNum) {
        // Cached under "<model>#bcm_dimension", which starts with the model number like every
        // other tree key of this model.
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(modelNum + "#" + DIMENSION_ENTITY, () -> {
            Long modelId = findModelIdByNum(modelNum);
            DynamicObjectCollection rows = QueryServiceHelper.query(DIMENSION_ENTITY,
                    "id,number,name,shortnumber,membermodel,dseq", new QFilter("model", "=", modelId).toArray());
            List<DynamicObject> sorted = new ArrayList<>(rows);
            // Sorted by dseq so the LinkedHashMap keeps dimension order; a repeated number keeps
            // the later row.
            sorted.sort(Comparator.comparingInt(d -> d.getInt("dseq")));
            Map<String, DynamicObject> result = new LinkedHashMap<>();
            sorted.forEach(d -> result.put(d.getString("number"), d));
            return result;
        });
    }

    private static DynamicObject dimension(String modelNum, String dimNum) {
        // Either argument null gives null without touching the cache.
        return modelNum == null || dimNum == null ? null : dimensions(modelNum).get(dimNum);
    }

    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
        DynamicObject dim = getDimDyoByModelId(modelId).get(dimNum);
        // Null when the model has no dimension with that number.
        return dim == null ? null : dim.getLong("id");
    }

    public static DynamicObject getDimensionDynById(Long dimId) {
        if (dimId == null) {
            return null;
        }
        // Cached in the common cache by id, apart from the per-model dimension map; this row also
        // carries the model.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad("MemberReader#dimension#" + dimId,
                () -> QueryServiceHelper.queryOne(DIMENSION_ENTITY, "id,number,name,shortnumber,membermodel,model,dseq",
                        new QFilter("id", "=", dimId).toArray()));
    }

    public static String getDimensionNumById(Long dimId) {
        DynamicObject dim = getDimensionDynById(dimId);
        return dim == null ? null : dim.getString("number");
    }

    /** The member entity (membermodel) of a dimension of the model. */
    public static String getEntityNumberByDim(String modelNum, String dimNum) {
        DynamicObject dim = dimension(modelNum, dimNum);
        // A dimension the model does not have falls back to DimEntityNumEnum's entity for that
        // number.
        if (dim != null) {
            return dim.getString("membermodel");
        }
        return DimEntityNumEnum.getEntieyNumByNumber(dimNum);
    }

    public static Map<String, String> getDimNumberMapNameById(Long modelId) {
        Map<String, String> result = new LinkedHashMap<>();
        getDimDyoByModelId(modelId).forEach((num, dim) -> result.put(num, dim.getString("name")));
        return result;
    }

    /** Dimension number to name, the name in the language of the current request. */
    public static Map<String, String> getDimNumMapLocaleNameById(Long modelId) {
        return getDimNumberMapNameById(modelId);
    }

    /** Number to name of the user-defined dimensions of the model. */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(Long modelId) {
        Map<String, String> result = new LinkedHashMap<>();
        getDimDyoByModelId(modelId).forEach((num, dim) -> {
            if (USERDEFINED_ENTITY.equals(dim.getString("membermodel"))) {
                result.put(num, dim.getString("name"));
            }
        });
        return result;
    }

    public static Map<String, String> getDimensionNumber2nameMap(String modelNum) {
        Map<String, String> result = new LinkedHashMap<>();
        if (modelNum != null) {
            dimensions(modelNum).forEach((num, dim) -> result.put(num, dim.getString("name")));
        }
        return result;
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> result = new LinkedHashMap<>();
        if (modelNum != null) {
            // Short number to number; two dimensions with the same short number keep the later one
            // in dseq order.
            dimensions(modelNum).forEach((num, dim) -> result.put(dim.getString("shortnumber"), num));
        }
        return result;
    }

    /** Dimension id to number, and number to id. */
    public static Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(Long modelId) {
        Map<Long, String> id2Num = new LinkedHashMap<>();
        Map<String, Long> num2Id = new LinkedHashMap<>();
        getDimDyoByModelId(modelId).forEach((num, dim) -> {
            id2Num.put(dim.getLong("id"), num);
            num2Id.put(num, dim.getLong("id"));
        });
        // Both maps are filled in one pass, so they hold the same dimensions in the same order.
        return Pair.onePair(id2Num, num2Id);
    }

    public static boolean isExistDimension(String modelNum, String dimNum) {
        return dimension(modelNum, dimNum) != null;
    }

    public static boolean isExistChangeTypeDimension(String modelNum) {
        return isExistDimension(modelNum, PresetConstant.CHANGETYPE_DIM);
    }

    public static boolean isExistChangeTypeDimension(Long modelId) {
        // An unknown id gives a null number, which dimension() turns into false.
        return isExistChangeTypeDimension(findModelNumberById(modelId));
    }

    public static boolean isExistAuditTrailDimension(String modelNum) {
        return isExistDimension(modelNum, PresetConstant.AUDITTRIAL_DIM);
    }

    public static boolean isExistAuditTrailDimension(Long modelId) {
        return isExistAuditTrailDimension(findModelNumberById(modelId));
    }

    public static boolean isExistDatasortDimension(Long modelId) {
        return isExistDimension(findModelNumberById(modelId), PresetConstant.DATASORT_DIM);
    }

    public static boolean isExistMyCompanyDimension(Long modelId) {
        return isExistDimension(findModelNumberById(modelId), PresetConstant.MYCOMPANY_DIM);
    }

    /** The custom property fields (f + column suffix) defined on a dimension. */
    public static Set<String> getDimensionProp(String modelNum, String dimNum) {
        DynamicObject dim = dimension(modelNum, dimNum);
        if (dim == null) {
            // An unknown dimension gets a new empty set that is not cached.
            return new LinkedHashSet<>();
        }
        // Cached per model and dimension under "<model>#bcm_definedproperty#<dim>".
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(modelNum + "#" + PROPERTY_ENTITY + "#" + dimNum, () -> {
            Set<String> props = new LinkedHashSet<>();
            QFilter filter = new QFilter("model", "=", findModelIdByNum(modelNum));
            filter.and(new QFilter("dimension", "=", dim.getLong("id")));
            QueryServiceHelper.query(PROPERTY_ENTITY, "number,propertyn", filter.toArray())
                    .forEach(p -> props.add("f" + p.getString("propertyn")));
            return props;
        });
    }

    // ------------------------------------------------------------------ member trees

    /** One dimension's member tree, with its lookups. */
    private static final class DimTree {
        /**
         * All members, shared ones included, in the query's level-then-dseq order.
         */
        final Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>();
        /** Base (not shared) members by number. */
        final Map<String, IDNumberTreeNode> byNumber = new LinkedHashMap<>();
        /**
         * Base members by number lowercased with Locale.ROOT; with a repeated number the first in
         * order wins.
         */
        final Map<String, IDNumberTreeNode> byLowerNumber = new HashMap<>();
        /**
         * Every member by long number, shared ones included; the first in order wins.
         */
        final Map<String, IDNumberTreeNode> byLongNumber = new HashMap<>();
        /** Every node with a number, the base member first. */
        final Map<String, List<IDNumberTreeNode>> allByNumber = new HashMap<>();
    }

    /**
     * Returned for a missing dimension or entity and never cached; being one shared instance, its
     * maps must stay empty.
     */
    private static final DimTree EMPTY_TREE = new DimTree();

    private static DimTree tree(String modelNum, String dimNum) {
        // The member entity comes from the dimension's membermodel, or the enum fallback when the
        // model lacks the dimension.
        return tree(modelNum, getEntityNumberByDim(modelNum, dimNum), dimNum);
    }

    private static DimTree tree(String modelNum, String entity, String dimNum) {
        DynamicObject dim = dimension(modelNum, dimNum);
        if (dim == null || entity == null) {
            return EMPTY_TREE;
        }
        // One tree per model, entity and dimension: the same dimension read from another entity,
        // as propertyValueNumbers does, is a separate cached tree.
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(modelNum + "#" + entity + "#" + dimNum,
                () -> buildTree(modelNum, entity, dim));
    }

    private static DimTree buildTree(String modelNum, String entity, DynamicObject dim) {
        Long modelId = findModelIdByNum(modelNum);
        String dimNum = dim.getString("number");
        Long dimId = dim.getLong("id");
        // Copied, since the lists in EXTRA_FIELDS are fixed-size and shared.
        List<String> extras = new ArrayList<>(EXTRA_FIELDS.getOrDefault(entity, Collections.emptyList()));
        // custom property columns that the member entity holds
        Set<String> customProps = new LinkedHashSet<>();
        // Skipped for the property value entity: otherwise building that tree could call
        // propertyValueNumbers, which asks for the same tree while it is still missing from the
        // cache.
        if (!PROPERTY_VALUE_ENTITY.equals(entity)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            // Only properties whose f-column the entity's metadata declares are added to the
            // query.
            getDimensionProp(modelNum, dimNum).stream().filter(f -> type.getProperty(f) != null).forEach(customProps::add);
        }
        extras.addAll(customProps);
        StringBuilder fields = new StringBuilder(MEMBER_FIELDS);
        extras.forEach(f -> fields.append(',').append(f));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity, fields.toString(), filter.toArray()));
        // Level then dseq puts parents before children and siblings in dseq order, an order that
        // byId and the child lists built below keep.
        rows.sort(Comparator.comparingInt((DynamicObject d) -> d.getInt("level")).thenComparingInt(d -> d.getInt("dseq")));

        // Value ids are turned into numbers only when the dimension has custom property columns.
        Map<Long, String> propValueNumbers = customProps.isEmpty() ? Collections.emptyMap() : propertyValueNumbers(modelNum, dimNum);
        DimTree tree = new DimTree();
        // Parents are linked in a second pass, once every node of the dimension exists.
        Map<Long, Long> parentIds = new HashMap<>();
        for (DynamicObject row : rows) {
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getInt("level"), row.getInt("dseq"), row.getString("longnumber"), row.getString("aggoprt"),
                    row.getBoolean("isleaf"), StorageTypeEnum.stringToStorageType(row.getString("storagetype")), modelId, dimNum);
            node.setDimId(dimId);
            node.setCopyfromId(row.getLong("copyfrom"));
            for (String field : extras) {
                Object value = row.get(field);
                if (customProps.contains(field)) {
                    Long valueId = LongUtil.toLong(value);
                    // A null or 0 value id sets nothing, so getCustomPropVal returns null; an id
                    // not among the property values stores a null number.
                    if (valueId != null && valueId != 0L) {
                        node.setCustomPropVal(field, propValueNumbers.get(valueId));
                    }
                } else {
                    // Fields without an alias keep their field name as the property key, e.g.
                    // "currency.number".
                    node.addProperty(PROPERTY_ALIAS.getOrDefault(field, field),
                            BOOLEAN_FIELDS.contains(field) ? Boolean.valueOf(row.getBoolean(field)) : value);
                }
            }
            if (DimEntityNumEnum.ENTITY.getEntityNum().equals(entity)) {
                // An empty currency number is stored as null; the scheme number is also kept under
                // the plain key "cslscheme".
                node.setCurrency(StringUtils.defaultIfEmpty(row.getString("currency.number"), null));
                node.addProperty("cslscheme", row.getString("cslscheme.number"));
            }
            tree.byId.put(node.getId(), node);
            parentIds.put(node.getId(), row.getLong("parent"));
        }
        if (DimEntityNumEnum.SCENARIO.getEntityNum().equals(entity)) {
            // a versioned scenario quotes another scenario of the model for the data it has no version of
            for (IDNumberTreeNode node : tree.byId.values()) {
                Long quoteId = LongUtil.toLong(node.getProperty("scenequote.id"));
                // The quoted scenario must be a member of the same tree; otherwise no quoteNode is
                // set.
                if (quoteId != null && quoteId != 0L && tree.byId.containsKey(quoteId)) {
                    node.addProperty("quoteNode", tree.byId.get(quoteId));
                }
            }
        }
        for (IDNumberTreeNode node : tree.byId.values()) {
            // A parent id that is not in the tree leaves the node without a parent, as a root.
            IDNumberTreeNode parent = tree.byId.get(parentIds.get(node.getId()));
            if (parent != null) {
                // Iterating byId in level-then-dseq order appends each parent's children in dseq
                // order.
                parent.addChild(node);
            }
        }
        for (IDNumberTreeNode node : tree.byId.values()) {
            if (node.isShare()) {
                // A shared node whose copyfrom id is not in the tree stays unlinked and counts as
                // its own base.
                IDNumberTreeNode base = tree.byId.get(node.getCopyfromId());
                if (base != null) {
                    node.linkBase(base);
                }
            } else {
                // Only base members are indexed by number; with a repeated number the first in
                // level-then-dseq order is kept.
                tree.byNumber.putIfAbsent(node.getNumber(), node);
                if (node.getNumber() != null) {
                    tree.byLowerNumber.putIfAbsent(node.getNumber().toLowerCase(Locale.ROOT), node);
                }
            }
            if (node.getLongNumber() != null) {
                tree.byLongNumber.putIfAbsent(node.getLongNumber(), node);
            }
        }
        for (IDNumberTreeNode node : tree.byId.values()) {
            IDNumberTreeNode base = tree.byNumber.get(node.getNumber());
            // Nodes with the same number, the base member put at index 0 and the others after it
            // in tree order.
            List<IDNumberTreeNode> same = tree.allByNumber.computeIfAbsent(node.getNumber(), k -> new ArrayList<>());
            if (node == base) {
                same.add(0, node);
            } else {
                same.add(node);
            }
        }
        return tree;
    }

    /** Id to number of the custom property values of a dimension. */
    private static Map<Long, String> propertyValueNumbers(String modelNum, String dimNum) {
        Map<Long, String> result = new HashMap<>();
        // The property value entity's tree for this dimension, read only for its id-to-number
        // pairs.
        tree(modelNum, PROPERTY_VALUE_ENTITY, dimNum).byId.forEach((id, node) -> result.put(id, node.getNumber()));
        return result;
    }

    /** The model's dimension numbers whose members are kept in the entity. */
    private static List<String> dimsOfEntity(String modelNum, String entity) {
        List<String> dims = new ArrayList<>();
        dimensions(modelNum).forEach((num, dim) -> {
            // For the property value entity every dimension of the model matches.
            if (PROPERTY_VALUE_ENTITY.equals(entity) || entity.equals(dim.getString("membermodel"))) {
                dims.add(num);
            }
        });
        return dims;
    }

    /**
     * Turns a map miss into the shared NotFoundTreeNode so lookups never return null.
     */
    private static IDNumberTreeNode orNotFound(IDNumberTreeNode node) {
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Object id) {
        // LongUtil.toLong2 converts the id; a null result or a null model means not found.
        Long memberId = LongUtil.toLong2(id);
        if (modelNum == null || memberId == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return orNotFound(tree(modelNum, dimNum).byId.get(memberId));
    }

    // ------------------------------------------------------------------ member lookups

    /**
     * The member with the number; in the entity dimension a number "parent_child" (as
     * getParent_SonNumber writes it) names the child member under that parent.
     */
    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        if (modelNum == null || number == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Only base members are found by plain number.
        IDNumberTreeNode node = orNotFound(tree(modelNum, dimNum).byNumber.get(number));
        // In the entity dimension a miss is retried at each "_": for "HQ_SUB_01" it first tries
        // child "SUB_01" under parent "HQ", then child "01" under "HQ_SUB", stopping at the first
        // match; i > 0 skips a leading "_".
        for (int i = PresetConstant.ENTITY_DIM.equals(dimNum) ? number.indexOf('_') : -1; node == IDNumberTreeNode.NotFoundTreeNode && i > 0; i = number.indexOf('_', i + 1)) {
            String parent = number.substring(0, i);
            node = findEntityMemberByPredicate(modelNum, number.substring(i + 1),
                    n -> n.getParent() != null && parent.equals(n.getParent().getNumber())).stream().findFirst().orElse(node);
        }
        return node;
    }

    public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNum, String dimNum, String number) {
        if (modelNum == null || number == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Matches base members only, whatever the case of the number.
        return orNotFound(tree(modelNum, dimNum).byLowerNumber.get(number.toLowerCase(Locale.ROOT)));
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        if (modelNum == null || longNumber == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return orNotFound(tree(modelNum, dimNum).byLongNumber.get(longNumber));
    }

    /** The member with the id among the dimensions whose members the entity keeps. */
    public static IDNumberTreeNode findMemberById(String modelNum, String entity, Object id) {
        Long memberId = LongUtil.toLong2(id);
        if (modelNum == null || entity == null || memberId == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // Dimensions are tried in dseq order, each tree built as needed, and the first one holding
        // the id wins.
        for (String dimNum : dimsOfEntity(modelNum, entity)) {
            IDNumberTreeNode node = tree(modelNum, entity, dimNum).byId.get(memberId);
            if (node != null) {
                return node;
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    public static IDNumberTreeNode findMemberById(Long modelId, String entity, Object id) {
        return findMemberById(findModelNumberById(modelId), entity, id);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.ENTITY_DIM, id);
    }

    public static IDNumberTreeNode findEntityMemberById(Long modelId, Object id) {
        return findEntityMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.ENTITY_DIM, number);
    }

    /** The entity member with the number and its shared copies, those the predicate accepts. */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNum, String number, Predicate<IDNumberTreeNode> predicate) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        if (modelNum == null || number == null) {
            return result;
        }
        // The base member comes first, then its shared copies, so the predicate sees them in that
        // order.
        for (IDNumberTreeNode node : tree(modelNum, PresetConstant.ENTITY_DIM).allByNumber.getOrDefault(number, Collections.emptyList())) {
            if (predicate.test(node)) {
                result.add(node);
            }
        }
        return result;
    }

    /** Hands every member of the dimension, in tree order by level, to the consumer. */
    public static void findMemberByConsumer(String modelNum, String dimNum, Consumer<IDNumberTreeNode> consumer) {
        if (modelNum != null) {
            tree(modelNum, dimNum).byId.values().forEach(consumer);
        }
    }

    public static IDNumberTreeNode findFyMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.FY_DIM, id);
    }

    public static IDNumberTreeNode findFyMemberById(Long modelId, Object id) {
        return findFyMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.FY_DIM, number);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.PERIOD_DIM, id);
    }

    public static IDNumberTreeNode findPeriodMemberById(Long modelId, Object id) {
        return findPeriodMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM, number);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.SCENE_DIM, id);
    }

    public static IDNumberTreeNode findScenaMemberById(Long modelId, Object id) {
        return findScenaMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.SCENE_DIM, number);
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.CURRENCY_DIM, id);
    }

    public static IDNumberTreeNode findCurrencyMemberById(Long modelId, Object id) {
        return findCurrencyMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.CURRENCY_DIM, number);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNum, Object id) {
        return findNodeById(modelNum, PresetConstant.PROCESS_DIM, id);
    }

    public static IDNumberTreeNode findProcessMemberById(Long modelId, Object id) {
        return findProcessMemberById(findModelNumberById(modelId), id);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, PresetConstant.PROCESS_DIM, number);
    }

    public static boolean isExistMember(String modelNum, String dimNum, String number) {
        // Existence is tested by identity with NotFoundTreeNode.
        return findMemberByNumber(modelNum, dimNum, number) != IDNumberTreeNode.NotFoundTreeNode;
    }

    public static boolean isExitProcessMember(String modelNum, String number) {
        return isExistMember(modelNum, PresetConstant.PROCESS_DIM, number);
    }

    /** Whether the member is calculated on query (storage type DYNAMIC). */
    public static boolean isDynamicStorageType(String modelNum, String dimNum, String number) {
        // A missing member has a null storage type and so is not dynamic.
        return findMemberByNumber(modelNum, dimNum, number).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    // ------------------------------------------------------------------ whole trees

    /** Every member of the entity's dimensions in the model, by id. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, Object modelId) {
        // Resolves the id to a number first; an unknown id returns an empty map.
        return getAllNodeFromCache(entity, findModelNumberById(modelId));
    }

    /** Every member of the entity's dimensions in the model, by id. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, String modelNum) {
        // A new map filled from each dimension's byId in dseq order; a later dimension would
        // overwrite an equal id.
        Map<Long, IDNumberTreeNode> result = new LinkedHashMap<>();
        if (modelNum == null || entity == null) {
            return result;
        }
        for (String dimNum : dimsOfEntity(modelNum, entity)) {
            result.putAll(tree(modelNum, entity, dimNum).byId);
        }
        return result;
    }

    /** Dimension number to (member number to base member) of the entity's dimensions. */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entity, String modelNum) {
        Map<String, Map<String, IDNumberTreeNode>> result = new LinkedHashMap<>();
        if (modelNum == null || entity == null) {
            return result;
        }
        for (String dimNum : dimsOfEntity(modelNum, entity)) {
            // Each inner map is a copy, so callers may change the maps, but the nodes are the
            // cached ones.
            result.put(dimNum, new LinkedHashMap<>(tree(modelNum, entity, dimNum).byNumber));
        }
        return result;
    }

    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        if (modelNum == null) {
            return new ArrayList<>();
        }
        // A copy of the values, so the caller may change the list.
        return new ArrayList<>(tree(modelNum, dimNum).byId.values());
    }

    /** The members with the ids, in the order of the ids; unknown ids are left out. */
    public static Collection<IDNumberTreeNode> getSomeNodeByDimNum(String dimNum, String modelNum, List<Long> ids) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        if (modelNum == null || ids == null) {
            return result;
        }
        Map<Long, IDNumberTreeNode> byId = tree(modelNum, dimNum).byId;
        for (Long id : ids) {
            // An id given twice yields its node twice.
            IDNumberTreeNode node = byId.get(id);
            if (node != null) {
                result.add(node);
            }
        }
        return result;
    }

    /** The numbers of the members that take no part in merging (ismerge off). */
    public static Set<String> getNoMergeMembersSet(String modelNum, String dimNum) {
        Set<String> result = new HashSet<>();
        if (modelNum == null) {
            return result;
        }
        for (IDNumberTreeNode node : tree(modelNum, dimNum).byId.values()) {
            Object isMerge = node.getProperty("ismerge");
            // ismerge is stored as read, not as a flag field, so merging means "true" in any case
            // or "1": Boolean.FALSE or "0" puts the member in the set, and a member without the
            // field is left out.
            if (isMerge != null && !Boolean.parseBoolean(isMerge.toString()) && !"1".equals(isMerge.toString())) {
                result.add(node.getNumber());
            }
        }
        return result;
    }

    /** Dimension number_member number to data type, for the members of the dimension. */
    public static Map<String, DataTypeEnum> getMemberDataType(Long modelId, String entity, String dimNum) {
        Map<String, DataTypeEnum> result = new HashMap<>();
        String modelNum = findModelNumberById(modelId);
        if (modelNum == null) {
            return result;
        }
        // Base members only; the key is dimension and member number joined by "_": "D" and "M1"
        // give "D_M1".
        for (IDNumberTreeNode node : tree(modelNum, entity, dimNum).byNumber.values()) {
            Object type = node.getProperty("datatype");
            if (type != null) {
                result.put(dimNum + "_" + node.getNumber(), DataTypeEnum.getDataTypeEnumByIndex(type.toString()));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ shared members

    /** The id of the base member of an entity member (itself unless it is a shared copy). */
    public static Long change2BaseMember(String modelNum, Long id) {
        IDNumberTreeNode node = findEntityMemberById(modelNum, id);
        // An unknown id comes back unchanged; a shared copy gives its base's id.
        return node == IDNumberTreeNode.NotFoundTreeNode ? id : node.getBaseTreeNode().getId();
    }

    /** The base member ids of the members; unknown ids stay as they are. */
    public static Set<Long> change2BaseMember(long modelId, String entity, Collection<Long> ids) {
        String modelNum = findModelNumberById(modelId);
        // A HashSet, so two copies of one base collapse into one id and the input order is lost.
        Set<Long> result = new HashSet<>();
        for (Long id : ids) {
            IDNumberTreeNode node = findMemberById(modelNum, entity, id);
            result.add(node == IDNumberTreeNode.NotFoundTreeNode ? id : node.getBaseTreeNode().getId());
        }
        return result;
    }

    public static Set<String> change2MemberNumsById(Long modelId, String entity, List<Long> ids) {
        String modelNum = findModelNumberById(modelId);
        // A HashSet, so equal numbers collapse and unknown ids add nothing.
        Set<String> result = new HashSet<>();
        for (Long id : ids) {
            IDNumberTreeNode node = findMemberById(modelNum, entity, id);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                result.add(node.getNumber());
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ entity versions

    private static final String CHANGE_FIELDS = "id,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,"
            + "namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate";

    /** The business and name change records of the entity members, by member id. */
    public static Map<Long, EntityChangeRecord> getEntChangeRecs(String modelNum, Collection<Long> orgIds) {
        Map<Long, EntityChangeRecord> result = new LinkedHashMap<>();
        if (modelNum == null || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // All records of the model are loaded once and cached under "<model>#<entity member
        // entity>#changerecords".
        Map<Long, EntityChangeRecord> all = GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(
                modelNum + "#" + DimEntityNumEnum.ENTITY.getEntityNum() + "#changerecords", () -> loadChangeRecords(modelNum));
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = findEntityMemberById(modelNum, orgId);
            // A shared copy reads its base's record, but the result stays keyed by the id asked
            // for.
            Long baseId = node == IDNumberTreeNode.NotFoundTreeNode ? orgId : node.getBaseTreeNode().getId();
            EntityChangeRecord rec = all.get(baseId);
            if (rec != null) {
                result.put(orgId, rec);
            }
        }
        return result;
    }

    private static Map<Long, EntityChangeRecord> loadChangeRecords(String modelNum) {
        Map<Long, EntityChangeRecord> result = new HashMap<>();
        QFilter filter = new QFilter("model", "=", findModelIdByNum(modelNum));
        for (DynamicObject row : QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), CHANGE_FIELDS, filter.toArray())) {
            long id = row.getLong("id");
            // Every member row gets a record once, even when no change entry is added to it.
            EntityChangeRecord rec = result.computeIfAbsent(id, EntityChangeRecord::new);
            // A business entry counts when it has a start date or a change type; a row with
            // neither adds nothing.
            if (row.get("bizchangerds.bizeffdate") != null || StringUtils.isNotBlank(row.getString("bizchangerds.changetype"))) {
                EntityBizRecord biz = new EntityBizRecord(row.getString("bizchangerds.changetype"),
                        row.getDate("bizchangerds.bizeffdate"), row.getDate("bizchangerds.bizexpdate"));
                // contains, which uses the record class's equals, keeps a record repeated across
                // rows from being added twice.
                if (!rec.getBizChangeRecordList().contains(biz)) {
                    rec.getBizChangeRecordList().add(biz);
                }
            }
            if (row.get("namechangerds.nameeffdate") != null || StringUtils.isNotBlank(row.getString("namechangerds.namerds"))) {
                EntityNameRecord name = new EntityNameRecord(row.getString("namechangerds.namerds"), row.getString("namechangerds.simplenamerds"),
                        row.getDate("namechangerds.nameeffdate"), row.getDate("namechangerds.nameexpdate"));
                if (!rec.getNameRecordList().contains(name)) {
                    rec.getNameRecordList().add(name);
                }
            }
        }
        return result;
    }

    /** The name record of the entity member that is in force in the period, or null. */
    public static EntityNameRecord getEntNameRecs(String modelNum, Long orgId, Long yearId, Long periodId) {
        // A singleton set through the bulk method, so a member without a record in force gives
        // null.
        return getEntNameRecs(modelNum, Collections.singleton(orgId), yearId, periodId).get(orgId);
    }

    /**
     * Member id to the name record in force on the last day of the period (a record without a
     * start date is always in force), for those members that have one.
     */
    public static Map<Long, EntityNameRecord> getEntNameRecs(String modelNum, Collection<Long> orgIds, Long yearId, Long periodId) {
        Map<Long, EntityNameRecord> result = new LinkedHashMap<>();
        IDNumberTreeNode year = findFyMemberById(modelNum, yearId);
        IDNumberTreeNode period = findPeriodMemberById(modelNum, periodId);
        // An unknown year or period gives an empty map.
        if (year == IDNumberTreeNode.NotFoundTreeNode || period == IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        int lastDay = period.getPeriodLastDay();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // clear() resets every field first, so the date falls at midnight in the default time
        // zone.
        cal.clear();
        // Calendar months start at 0, hence the -1; a missing month or day becomes 1. Year 2023
        // with last day 1231 gives 31 December 2023.
        cal.set(year.getYear(), Math.max(lastDay / 100, 1) - 1, Math.max(lastDay % 100, 1));
        java.util.Date last = cal.getTime();
        // Members without a change record are skipped and so are absent from the result.
        getEntChangeRecs(modelNum, orgIds).forEach((orgId, rec) -> {
            for (EntityNameRecord name : rec.getNameRecordList()) {
                java.util.Date eff = name.getNameEffDate();
                java.util.Date exp = name.getNameExpDate();
                // In force means no start date, or started by that day and not expired before it;
                // the first such record in list order wins and the break ends the search.
                if (eff == null || (!eff.after(last) && (exp == null || !exp.before(last)))) {
                    result.put(orgId, name);
                    break;
                }
            }
        });
        return result;
    }
}
