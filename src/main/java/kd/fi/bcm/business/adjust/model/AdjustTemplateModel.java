/*
 * Map-backed model of an adjustment template ("bcm_adjusttemplate"); every property is stored
 * through the inherited put/get under the keys below. loadDynaObj2Model copies a loaded
 * DynamicObject into the map. It defaults missing references to 0 and builds the common and spread
 * dimension entry lists through those entry classes' loadDynaObject. getCommDimension and
 * getSpreadDimension then project the entries to their dimensions.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustTemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;
    /**
     * Each key serves both as the map key and as the DynamicObject property name read in
     * loadDynaObj2Model.
     */
    private static final String MODEL = "model";
    private static final String OWNER_ORG = "ownerorg";
    private static final String ORG_SCOPE = "orgscope";
    private static final String STATUS = "status";
    private static final String JOURNAL_TYPE = "journaltype";
    private static final String BUSINESS_TYPE = "bussnesstype";
    private static final String BALANCE_TYPE = "balancetype";
    private static final String SPREAD_DIM = "spreaddim";
    private static final String MODIFIER = "modifier";
    private static final String DESCRIPTION = "description";
    private static final String SPREAD_JSON = "spreadjson";
    private static final String CREATE_TIME = "createTime";
    private static final String MODIFY_TIME = "modifytime";
    private static final String CREATOR = "creator";
    private static final String COMMEMB_ENTRY = "commembentry";
    private static final String SPREAD_MEMBER_ENTRY = "spreadmembentry";
    private static final String TEMPLATECATALOG = "templatecatalog";


    /**
     * Both entry lists are seeded empty, so the add and get methods for entries work on a fresh
     * model without a null check.
     */
    public AdjustTemplateModel() {
        put(COMMEMB_ENTRY, new ArrayList(10));
        put(SPREAD_MEMBER_ENTRY, new ArrayList(10));
        setDataEntityNumber("bcm_adjusttemplate");
    }

    public void setPermClass(Long permClass) {
        this.put("permclass", permClass);
    }

    @Override
    public Long getPermClass() {
        // Passes 0 as the default for "permclass".
        return get("permclass", (Long) 0L);
    }

    public void setModelId(long modelId) {
        this.put(MODEL, modelId);
    }

    public long getModelId() {
        // The cast unboxes a Long, so this throws a NullPointerException if "model" was never put.
        // The same holds for the other primitive getters.
        return (Long) get(MODEL);
    }

    public void setOwnerOrg(long ownerorg) {
        this.put(OWNER_ORG, ownerorg);
    }

    public long getOwnerOrg() {
        return (Long) get(OWNER_ORG);
    }

    public void setJournaltype(int journaltype) {
        this.put(JOURNAL_TYPE, journaltype);
    }

    public int getJournaltype() {
        // setJournaltype stores an Integer, which this cast relies on.
        return (Integer) get(JOURNAL_TYPE);
    }

    public void setBussnesstype(String bussnesstype) {
        this.put(BUSINESS_TYPE, bussnesstype);
    }

    public String getBussnesstype() {
        return (String) get(BUSINESS_TYPE);
    }


    public void setBalanceType(String balanceType) {
        this.put(BALANCE_TYPE, balanceType);
    }

    public String getBalanceType() {
        // "1" is passed as the default for the balance type.
        return get(BALANCE_TYPE, "1");
    }

    public String getDescription() {
        return (String) get(DESCRIPTION);
    }

    public void setDescription(String description) {
        this.put(DESCRIPTION, description);
    }

    public String getData() {
        return (String) get("data");
    }

    public void setData(String data) {
        this.put("data", data);
    }

    public String getSpreadJson() {
        return (String) get(SPREAD_JSON);
    }

    public void setSpreadJson(String spreadJson) {
        this.put(SPREAD_JSON, spreadJson);
    }

    public void setStatus(String status) {
        this.put(STATUS, status);
    }

    public String getStatus() {
        return (String) get(STATUS);
    }

    /**
     * Writes the "orgscope" key although the parameter is named status.
     */
    public void setScope(String status) {
        this.put(ORG_SCOPE, status);
    }

    public String getScope() {
        return (String) get(ORG_SCOPE);
    }

    public void setSpreaddim(String spreaddim) {
        this.put(SPREAD_DIM, spreaddim);
    }

    public String getSpreaddim() {
        return (String) get(SPREAD_DIM);
    }

    public Date getCreateTime() {
        return (Date) get(CREATE_TIME);
    }

    public void setCreateTime(Date createTime) {
        this.put(CREATE_TIME, createTime);
    }

    public Date getModifyTime() {
        return (Date) get(MODIFY_TIME);
    }

    public void setModifyTime(Date modifyTime) {
        this.put(MODIFY_TIME, modifyTime);
    }

    public long getCreatorId() {
        return (Long) get(CREATOR);
    }

    public void setCreatorId(long creatorId) {
        put(CREATOR, creatorId);
    }

    public long getModifierId() {
        return (Long) get(MODIFIER);
    }

    public void setModifierId(long modifierId) {
        put(MODIFIER, modifierId);
    }

    public Long getTemplateCatalogId() {
        return (Long) get(TEMPLATECATALOG);
    }

    public void setTemplateCatalogId(Long templateCatalogId) {
        put(TEMPLATECATALOG, templateCatalogId);
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        // Unchecked cast of the stored list. Unless replaced, it is the list seeded in the
        // constructor, and callers mutate it in place.
        return (List<CommDimensionEntry>) get(COMMEMB_ENTRY);
    }

    public void addCommDimensionEntries(CommDimensionEntry e) {
        getCommDimensionEntries().add(e);
    }


    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return (List<SpreadDimensionEntry>) get(SPREAD_MEMBER_ENTRY);
    }

    public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
        getSpreadDimensionEntries().add(e);
    }

    /**
     * Appends to the existing entry lists rather than replacing them, so loading twice into one
     * instance duplicates the entries.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        // A single null test shared by the three reference lookups (model, creator, modifier).
        Predicate<Object> p = t -> t == null;
        setId(dyna.getLong("id"));
        setName(dyna.getString("name"));
        setNumber(dyna.getString("number"));
        // An absent model reference yields 0. A model object with id 5 yields 5.
        setModelId(defaultIfNull(p, dyna.getDynamicObject(MODEL), 0L, v -> ((DynamicObject) v).getLong("id")));    //模型不存在时，模型ID取默认值0
        setJournaltype(dyna.getInt(JOURNAL_TYPE));
        setBussnesstype(dyna.getString(BUSINESS_TYPE));
        setBalanceType(dyna.getString(BALANCE_TYPE));
        setDescription(dyna.getString(DESCRIPTION));
        setData(dyna.getString("data"));
        setSpreadJson(dyna.getString(SPREAD_JSON));
        setStatus(dyna.getString(STATUS));
        // Reads the permission class id through a dotted property path instead of the referenced
        // object.
        setPermClass(dyna.getLong("permclass.id"));
        setSpreaddim(dyna.getString(SPREAD_DIM));
        setTemplateCatalogId((Long) dyna.getLong("templatecatalog.id"));
        setCreatorId(defaultIfNull(p, dyna.getDynamicObject(CREATOR), 0L, v -> ((DynamicObject) v).getLong("id")));
        setModifierId(defaultIfNull(p, dyna.getDynamicObject(MODIFIER), 0L, v -> ((DynamicObject) v).getLong("id")));
        setCreateTime(dyna.getDate(CREATE_TIME));
        setModifyTime(dyna.getDate(MODIFY_TIME));
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection(COMMEMB_ENTRY);
        // The new entry acts only as a loader. Its loadDynaObject returns fresh entries, each
        // bound to this template through the supplier.
        getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> this));
        entries = dyna.getDynamicObjectCollection(SPREAD_MEMBER_ENTRY);
        getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> this));

    }


    /**
     * Returns defaultValue when p accepts v, otherwise f(v). For example, a null creator gives 0L
     * and a creator object gives its "id".
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
        if (p.test(v)) {
            return defaultValue;
        }
        return f.apply(v);
    }

    @Override
    public String getCommonDataEntityNumber() {
        // Entry constructors read this to set their own data entity number, as CommDimensionEntry
        // does.
        return "bcm_adjusttemplate.commembentry";
    }

    @Override
    public String getSpreadDataEntityNumber() {
        return "bcm_adjusttemplate.spreadmembentry";
    }

    /**
     * Keeps entry order and preallocates to the entry count. An entry without a dimension
     * contributes null.
     */
    public List<kd.fi.bcm.business.template.model.Dimension> getCommDimension() {
        List<CommDimensionEntry> commDimensionEntryList = getCommDimensionEntries();
        List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList(commDimensionEntryList.size());
        for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
            dimensionList.add(commDimensionEntry.getDimension());
        }
        return dimensionList;
    }

    public List<kd.fi.bcm.business.template.model.Dimension> getSpreadDimension() {
        List<SpreadDimensionEntry> spreadDimensionEntryList = getSpreadDimensionEntries();
        List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList(spreadDimensionEntryList.size());
        for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
            dimensionList.add(spreadDimensionEntry.getDimension());
        }
        return dimensionList;
    }
}
