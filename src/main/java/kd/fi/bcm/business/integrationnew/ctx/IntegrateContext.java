/*
 * Holds one integrate run's coordinates and loads the scheme's mapping data on first use.
 * loadRelation reads bcm_isdimmap once and fills relation, dimItems and both default maps.
 * loadGroups first calls loadRelation, since rows look up their dimensions in dimItems, then reads
 * bcm_isgroupmap once into combined and formula groups. Both loaders are synchronized, treat a
 * null marker field as not yet loaded, and set that marker last so the guard passes only after
 * everything is filled.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Context of one integrate service run. The scheme's dimension mappings (bcm_isdimmap) and its
 * combined member mappings (bcm_isgroupmap) are read on first use and kept for the run.
 */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> model;
    private final Pair<Long, String> scheme;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> org;
    /**
     * May be null; the eight-argument constructor passes null, and getAllVersionTemplateIds then
     * returns null.
     */
    private final Set<Long> templateIds;
    private final Class<? extends AbstractIntegrateService> serviceClass;

    /**
     * Source coordinates, null until their setters are called.
     */
    private Pair<Long, String> mapOrg;
    private Pair<Long, String> mapPeriod;
    private Pair<Long, String> mapCurrency;

    /**
     * Values are stored untyped and cast only when read by getCustomParam.
     */
    private final Map<String, Object> customParams = new HashMap<>(32);
    /**
     * ConcurrentHashMap, so rows can be put from several threads; it rejects null keys and null
     * values.
     */
    private final Map<MappedRow, ValueList> result = new ConcurrentHashMap<>(16);

    /**
     * The fields below are caches filled on first use, and null means not yet loaded.
     */
    private DimMappedRelation relation;
    private Map<Long, MappedDimItem> dimItems;
    private Map<Object, DimMappedRelation.DimAndDefValRela> sourceDefaultVals;
    private Map<Object, DimMappedRelation.DimAndDefValRela> targetDefaultVals;
    private List<MappedGroup> combineGroups;
    private List<MappedGroup> formulaGroups;
    private MembMsgCache memsCache;
    private Set<Long> allVersionTemplateIds;

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> scheme, Pair<Long, String> currency,
            Pair<Long, String> scene, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org,
            Class<? extends AbstractIntegrateService> serviceClass) {
        // Delegates with templateIds null, for runs without report templates.
        this(model, scheme, currency, scene, fy, period, org, null, serviceClass);
    }

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> scheme, Pair<Long, String> currency,
            Pair<Long, String> scene, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org,
            Set<Long> templateIds, Class<? extends AbstractIntegrateService> serviceClass) {
        this.model = model;
        this.scheme = scheme;
        this.currency = currency;
        this.scene = scene;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.templateIds = templateIds;
        this.serviceClass = serviceClass;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return scheme;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        return mapOrg;
    }

    @Override
    public void setMapOrg(Pair<Long, String> mapOrg) {
        this.mapOrg = mapOrg;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        return mapPeriod;
    }

    @Override
    public void setMapPeriod(Pair<Long, String> mapPeriod) {
        this.mapPeriod = mapPeriod;
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        return mapCurrency;
    }

    @Override
    public void setMapCurrency(Pair<Long, String> mapCurrency) {
        this.mapCurrency = mapCurrency;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        // Unchecked cast, so a wrong T fails with ClassCastException at the caller's assignment
        // rather than here. A missing key gives null.
        return (T) customParams.get(key);
    }

    @Override
    public <T> void putCustomParam(String key, T val) {
        customParams.put(key, val);
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        // Groups depend on loaded relations, which loadGroups loads itself before reading.
        loadGroups();
        return combineGroups;
    }

    @Override
    public List<MappedGroup> getFormulaMappedGroup() {
        loadGroups();
        return formulaGroups;
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        loadRelation();
        return relation;
    }

    @Override
    public MappedDimItem getMappedDimItemById(long dimId) {
        loadRelation();
        // The long id is boxed for the lookup; an id that no dimension mapping of the scheme names
        // gives null.
        return dimItems.get(dimId);
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap() {
        loadRelation();
        return sourceDefaultVals;
    }

    @Override
    public Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap() {
        loadRelation();
        return targetDefaultVals;
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        return result;
    }

    @Override
    public MembMsgCache getMemsCache() {
        if (memsCache == null) {
            // Built on first request for the model number (p2) and reused for the rest of the run.
            memsCache = new MembMsgCache(model.p2);
        }
        return memsCache;
    }

    @Override
    public boolean isNonLeafMemb(MappedMembItem memb) {
        if (memb == null || memb.getMappedDim() == null) {
            return false;
        }
        // Searched by model number, then dimension number, then member number.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(model.p2, memb.getMappedDim().getNumber(), memb.getNumber());
        // A missing member, including the NotFoundTreeNode marker, counts as a leaf, so false is
        // returned.
        return node != null && node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf();
    }

    @Override
    public Set<Long> getAllVersionTemplateIds() {
        // A null or empty template set is returned as it is, without any lookup.
        if (templateIds == null || templateIds.isEmpty()) {
            return templateIds;
        }
        if (allVersionTemplateIds == null) {
            // Expanded once to every version of the templates and copied into a HashSet kept for
            // the run.
            allVersionTemplateIds = new HashSet<>(TemplateUtils.getAllVersionTemplateIds(templateIds));
        }
        return allVersionTemplateIds;
    }

    @Override
    public Class<? extends AbstractIntegrateService> getServiceClass() {
        return serviceClass;
    }

    /**
     * Reads the scheme's dimension mappings: simple ones become single-dimension relations, the
     * dimensions of combined and special ones are collected, and the default members of every
     * mapping's source and target dimensions are kept by dimension id.
     */
    private synchronized void loadRelation() {
        // Guard on relation, which is assigned last below.
        if (relation != null) {
            return;
        }
        DimMappedRelation rel = new DimMappedRelation();
        Map<Long, MappedDimItem> items = new HashMap<>(32);
        Map<Object, DimMappedRelation.DimAndDefValRela> srcDefs = new LinkedHashMap<>(16);
        Map<Object, DimMappedRelation.DimAndDefValRela> tarDefs = new LinkedHashMap<>(16);
        // Loads the scheme's dimension mappings in sequence order, with both entry collections and
        // their default values.
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,sequence,mappedtype,isdimmapsrcentry,isdimmapsrcentry.srcdimension,isdimmapsrcentry.isdimmapsrcdefval,"
                        + "isdimmapsrcentry.isdimmapsrcdefval.soucememnum,isdimmaptargentry,isdimmaptargentry.tagdimension,"
                        + "isdimmaptargentry.isdimmaptargdefval,isdimmaptargentry.isdimmaptargdefval.targetmemnum",
                new QFilter[] { new QFilter("scheme", "=", scheme.p1) }, "sequence");
        for (DynamicObject dimMap : dimMaps) {
            String type = dimMap.getString("mappedtype");
            List<DimMappedRelation.DimAndDefValRela> srcs = new ArrayList<>(2);
            for (DynamicObject entry : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                DynamicObject dim = entry.getDynamicObject("srcdimension");
                // Entries without a dimension are skipped, so they add neither an item nor
                // defaults.
                if (dim == null) {
                    continue;
                }
                // Items are shared by id across all mappings: the first mention creates the item
                // and later ones reuse it. Number serves as both number and name. Source items
                // take entitynumber and target items membermodel, so when one id appears on both
                // sides the side met first fixes the entity.
                MappedDimItem item = items.computeIfAbsent(dim.getLong("id"), id -> new MappedDimItem(id, dim.getString("number"),
                        dim.getString("number"), dim.getString("entitynumber")));
                srcs.add(defValRela(item, entry.getDynamicObjectCollection("isdimmapsrcdefval"), "soucememnum", srcDefs));
            }
            List<DimMappedRelation.DimAndDefValRela> tars = new ArrayList<>(2);
            for (DynamicObject entry : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject dim = entry.getDynamicObject("tagdimension");
                if (dim == null) {
                    continue;
                }
                MappedDimItem item = items.computeIfAbsent(dim.getLong("id"), id -> new MappedDimItem(id, dim.getString("number"),
                        dim.getString("number"), dim.getString("membermodel")));
                tars.add(defValRela(item, entry.getDynamicObjectCollection("isdimmaptargdefval"), "targetmemnum", tarDefs));
            }
            // A simple mapping needs at least one source and one target dimension; only the first
            // of each forms the pair. The type code goes through Integer.parseInt, so the SIMPLE
            // code must be numeric.
            if (DimMappTypeEnum.SIMPLE.getCode().equals(type)) {
                if (!srcs.isEmpty() && !tars.isEmpty()) {
                    rel.addSingleRelation(new DimMappedRelation.SingleDimRelationPair(dimMap.getLong("id"),
                            Integer.parseInt(type), dimMap.getInt("sequence"), srcs.get(0), tars.get(0)));
                }
            } else if (DimMappTypeEnum.COMBO.getCode().equals(type) || DimMappTypeEnum.SPECIAL.getCode().equals(type)) {
                // Combined and special mappings only register their dimensions by id, so a
                // dimension used by several of them appears once. Other types add nothing to rel,
                // though their items and defaults are still kept.
                srcs.forEach(s -> rel.getMultiDimRelaionPair().getSourceDimMap().put(s.getDimItem().getId(), s.getDimItem()));
                tars.forEach(t -> rel.getMultiDimRelaionPair().getTargetDimMap().put(t.getDimItem().getId(), t.getDimItem()));
            }
        }
        // Assigned only after the loop, relation last, so no caller sees part-built maps.
        dimItems = items;
        sourceDefaultVals = srcDefs;
        targetDefaultVals = tarDefs;
        relation = rel;
    }

    private static DimMappedRelation.DimAndDefValRela defValRela(MappedDimItem item, DynamicObjectCollection defVals,
            String numberField, Map<Object, DimMappedRelation.DimAndDefValRela> defs) {
        // A fresh relation per entry holds that entry's own defaults. The first relation with
        // defaults for a dimension is also kept in defs, and later entries of the same dimension
        // add their defaults to that kept one. For example, dimension D with default A in one
        // mapping and B in another: the kept relation holds A and B, while the second entry's
        // relation holds only B.
        DimMappedRelation.DimAndDefValRela rela = new DimMappedRelation.DimAndDefValRela(item);
        if (defVals != null && !defVals.isEmpty()) {
            // Only entries with defaults reach defs; an entry without defaults still returns its
            // empty relation.
            DimMappedRelation.DimAndDefValRela kept = defs.computeIfAbsent(item.getId(), k -> rela);
            for (DynamicObject def : defVals) {
                String number = def.getString(numberField);
                // Null or empty member numbers are dropped.
                if (number != null && !number.isEmpty()) {
                    MappedDefaultVal val = new MappedDefaultVal(def.getLong("id"), number, item);
                    rela.addDefVal(val);
                    // When this entry's relation is itself the kept one, the second add is skipped
                    // to avoid holding the value twice.
                    if (kept != rela) {
                        kept.addDefVal(val);
                    }
                }
            }
        }
        return rela;
    }

    /**
     * Reads the scheme's combined member mappings, one group per dimension mapping in mapping
     * order. Rows with a source expression are formula rows; the others carry their source
     * conditions and target members.
     */
    private synchronized void loadGroups() {
        // Guard on combineGroups, which is assigned last below.
        if (combineGroups != null) {
            return;
        }
        // Rows resolve dimensions through dimItems and share relation, so both must exist first.
        loadRelation();
        Map<Long, MappedGroup> combine = new LinkedHashMap<>(16);
        Map<Long, MappedGroup> formula = new LinkedHashMap<>(16);
        // Loaded by scheme id in id order; LinkedHashMap keeps groups in the order their dimension
        // mapping first appears.
        DynamicObject[] groupMaps = BusinessDataServiceHelper.load("bcm_isgroupmap",
                "id,dimmapid,isnegate,isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,"
                        + "isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,isgroupsrcmapentry.priority,"
                        + "isgroupsrcmapentry.isdynadim,isgroupsrcmapentry.istext,isgroupsrcmapentry.seq,"
                        + "isgrouptargmapentry,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,"
                        + "isgrouptargmapentry.tarmembnumber,isgroupsrcexprentry,isgroupsrcexprentry.expressions",
                new QFilter[] { new QFilter("schemeid", "=", scheme.p1) }, "id");
        for (DynamicObject groupMap : groupMaps) {
            long dimMapId = groupMap.getLong("dimmapid");
            // Every row carries its negate flag and the shared relation.
            MappedRow row = new MappedRow(groupMap.getLong("id"), groupMap.getBoolean("isnegate"), relation);
            for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
                MappedDimItem dim = dimItems.get(src.getLong("srcdimension"));
                // Source entries whose dimension no dimension mapping names are dropped; target
                // entries are filtered the same way below.
                if (dim == null) {
                    continue;
                }
                row.addSrcMapped(new MappedSourceItem(src.getLong("srcmember"), src.getString("srcmembnumber"), dim,
                        src.getInt("seq"), src.getInt("scope"), src.getInt("priority"), src.getBoolean("isdynadim"),
                        src.getBoolean("istext")));
            }
            for (DynamicObject tar : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
                MappedDimItem dim = dimItems.get(tar.getLong("tardimension"));
                if (dim == null) {
                    continue;
                }
                row.addTargMapped(new MappedTargetItem(tar.getLong("tarmember"), tar.getString("tarmembnumber"), dim));
            }
            DynamicObjectCollection exprs = groupMap.getDynamicObjectCollection("isgroupsrcexprentry");
            Map<Long, MappedGroup> groups = combine;
            // Only the first expression entry is checked. A non-blank expression makes the row a
            // formula row keyed by that entry's id, sent to the formula groups with any source and
            // target items already added.
            if (exprs != null && !exprs.isEmpty() && exprs.get(0).getString("expressions") != null
                    && !exprs.get(0).getString("expressions").trim().isEmpty()) {
                row.setExpression(String.valueOf(exprs.get(0).getLong("id")), exprs.get(0).getString("expressions"));
                groups = formula;
            }
            // Rows of one dimension mapping share one group, created from the dimmapid on first
            // use.
            groups.computeIfAbsent(dimMapId, MappedGroup::new).addRow(row);
        }
        // Fresh lists built from the group maps; formulaGroups is set before combineGroups so the
        // guard sees both ready.
        formulaGroups = new ArrayList<>(formula.values());
        combineGroups = new ArrayList<>(combine.values());
    }
}
