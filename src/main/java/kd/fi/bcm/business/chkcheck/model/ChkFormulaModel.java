/*
 * Holds one check-formula setting, keeping most values in the inherited key-value map through put
 * and get, and a few in plain fields. loadDynaObj2Model fills the model from a stored
 * DynamicObject. It copies the scalar fields, member range entries and stage, scheme and
 * effective-period collections first, then builds the multi-template list. In that list each
 * template id can be swapped for the latest id in its group. Most getters cast or unbox map
 * values, so they need the matching setter or a load to have run. Scope, unscope and mapping lists
 * are filtered views of the member range entries by limit type.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Values written with put live in the inherited map and are printed by toString's map walk; the
 * plain fields declared below are outside that map.
 */
public class ChkFormulaModel extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    private List<MultiTemplateModel> multitemplate;
    private boolean umtemp = true;  // 是否使用多模板，根据实体是否存在模板值决定
    /**
     * Set to true by loadDynaObj2ModelEx; loadDynaObj2Model reads it to decide whether an empty
     * template list turns umtemp off.
     */
    private boolean isEdit = false;
    /**
     * Only the loader sets this to true, when the loaded mulcslscheme collection is non-empty; it
     * is never reset to false there.
     */
    private boolean isdistcslscheme = false;
    private DynamicObjectCollection mulCslScheme;
    private DynamicObjectCollection mulStage;
    private DynamicObjectCollection effectivePeriod;
    private String chineseformula; // 公式中文描述。
    /**
     * Derived on load from whether the left or right formula text contains "V("; it stays false
     * when the left formula is empty.
     */
    private boolean isPureXdmFormula = false;
    /**
     * Raw name value as read from the stored object, which may be a localized value rather than a
     * String; getMultiLangName falls back to getName when this is null.
     */
    private Object multiLangName;

    /**
     * Seeds memberrange with an empty list, so getMemberRangeEntries and addMemberRangeEntries
     * never see null on a new model. It also marks the setting enabled and binds it to its entity
     * number.
     */
    public ChkFormulaModel() {
        super();
        put("memberrange", new ArrayList<>(10));
        setStatus(CHKFormulaStatusEnum.enable.getIndex());
        setDataEntityNumber("bcm_chkformulasetting");
    }

    public void setEdit(boolean edit) {
        this.isEdit = edit;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public boolean isPureXdmFormula() {
        return isPureXdmFormula;
    }

    public void setPureXdmFormula(boolean pureXdmFormula) {
        isPureXdmFormula = pureXdmFormula;
    }

    /**
     * Returns the live list held in the map, so adding to or removing from it changes the model
     * itself.
     */
    @SuppressWarnings("unchecked")
    public List<MemberRangeEntry> getMemberRangeEntries() {
        return (List<MemberRangeEntry>) get("memberrange");
    }

    public void addMemberRangeEntries(MemberRangeEntry e) {
        getMemberRangeEntries().add(e);
    }

    /**
     * Convenience for a single object: it fetches member data for just this one object and always
     * resolves the latest template in each group.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        DynamicObject[] array = new DynamicObject[] { dyna };
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.getMemberData(array);
        loadDynaObj2Model(dyna, memberMap, true);
    }

    /**
     * Scalar fields load first because getModelId, used for the group lookup, needs the model id
     * set. Template rows whose fbasedataid is null are skipped. Example: template id 100 in group
     * 7 with a lookup of {7 -> 105} gives MultiTemplateModel(100, 105, number); if group 7 is
     * absent, the second id stays 100.
     */
    public void loadDynaObj2Model(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap, boolean findLatestTmp) {
        loadDynaObj2ModelEx(dyna, memberMap);
        List<MultiTemplateModel> multi = new ArrayList<>(10);
        for (DynamicObject obj : dyna.getDynamicObjectCollection("multitemplate")) {
            DynamicObject tpl = obj.getDynamicObject("fbasedataid");
            if (tpl != null) {
                long lastTplId = tpl.getLong("id");
                if (findLatestTmp) {
                    // The group-to-latest-template map is fetched again for each template row
                    // while findLatestTmp is true.
                    Map<Long, Long> groupId2LastTempIdMap = TemplateServiceHelper.getGroupId2LastTempIdMap(getModelId());
                    if (!groupId2LastTempIdMap.isEmpty() && groupId2LastTempIdMap.get(tpl.getLong("group")) != null) {
                        lastTplId = groupId2LastTempIdMap.get(tpl.getLong("group"));
                    }
                }
                MultiTemplateModel mt = new MultiTemplateModel(tpl.getLong("id"), lastTplId, tpl.getString("number"));
                mt.setType(obj.getDynamicObjectType());
                mt.setBasetype(tpl.getDynamicObjectType());
                multi.add(mt);
            }
        }
        setMultiTemplate(multi);
        // loadDynaObj2ModelEx has just set isEdit to true, so an empty template list after a load
        // always switches umtemp to false. A non-empty list leaves umtemp as it was.
        if (multi.isEmpty() && isEdit) {
            setUmtemp(false);
        }
    }

    public void loadDynaObj2ModelEx(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap) {
        // Plain null test shared by the defaultIfNull calls below.
        Predicate<Object> p = t -> t == null;

        setId(dyna.getLong("id"));
        setName(dyna.getString("name"));
        setMultiLangName(dyna.get("name"));
        setNumber(dyna.getString("number"));
        // A missing reference object yields 0L; otherwise the reference's id is stored.
        setModelId(defaultIfNull(p, dyna.getDynamicObject("model"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setOrg(defaultIfNull(p, dyna.getDynamicObject("org"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setTemplate(defaultIfNull(p, dyna.getDynamicObject("template"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setCreatorId(defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, v -> ((DynamicObject) v).getLong("id")));
        setModifierId(defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, v -> ((DynamicObject) v).getLong("id")));

        setCreateTime(dyna.getDate("createTime"));
        setModifyTime(dyna.getDate("modifytime"));

        String leftFormula = dyna.getString("leftformula");
        setLeftformula(leftFormula);
        setLformulatemp(dyna.getString("lformulatemp"));
        String rightFormula = dyna.getString("rightformula");
        setRightformula(rightFormula);
        setRformulatemp(dyna.getString("rformulatemp"));
        setComparetype(dyna.getString("comparetype"));
        setChkeffecttype(dyna.getString("chkeffecttype"));
        setStatus(dyna.getString("status"));
        setDescription(dyna.get("description"));
        setIsLink(dyna.getBoolean("islink"));
        // The stored string is parsed with Double.parseDouble, so a null value raises
        // NullPointerException and non-numeric text raises NumberFormatException.
        setAllowamount(Double.parseDouble(dyna.getString("allowamount")));
        setPeriodTxt(dyna.getString("periodtxt"));
        setVRangeTxt(dyna.getString("vrangetxt"));
        setVFixDimTxt(dyna.getString("vfixdimtxt"));
        // 翻译
        setMultiChineseFormula(dyna.get("chineseformula"));

        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("memberrange");
        // Loaded entries are appended to the list already in the map rather than replacing it.
        getMemberRangeEntries().addAll(new MemberRangeEntry(this).loadDynaObject(entries, () -> this, memberMap));

        DynamicObjectCollection mulstage = dyna.getDynamicObjectCollection("mulstage");
        setMulStage(mulstage);
        DynamicObjectCollection mulcslschemes = dyna.getDynamicObjectCollection("mulcslscheme");
        setMulCslscheme(mulcslschemes);
        // Marks the formula as using distinct consolidation schemes only when scheme rows exist.
        if (CollectionUtils.isNotEmpty(mulcslschemes))
            isdistcslscheme = true;
        DynamicObjectCollection effective = dyna.getDynamicObjectCollection("effective");
        setEffectivePeriod(effective);
        // Flags the model as loaded from storage; the caller's umtemp decision depends on this.
        this.isEdit = true;
        // Example: left "V(a)+1" gives false; left "A+B" with right null or without "V(" gives
        // true; left "A+B" with right "V(x)" gives false.
        if (StringUtils.isNotEmpty(leftFormula)) {
            isPureXdmFormula = !leftFormula.contains("V(") && !(StringUtils.isNotEmpty(rightFormula) && rightFormula.contains("V("));
        }
    }

    // 放入template到dna之前，需要知道是单模板还是多模板，如果multitemplate为空，则为使用单模板
    public boolean getUmtemp() {
        return umtemp;
    }

    public void setUmtemp(boolean umtemp) {
        this.umtemp = umtemp;
    }

    /**
     * Returns defaultValue when p accepts v; otherwise it maps v through f, so f is only called on
     * values that fail the test.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
        if (p.test(v)) {
            return defaultValue;
        }
        return f.apply(v);
    }

    @Override
    public boolean isIncludeField(Object key) {
       return super.isIncludeField(key);
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public long getModelId() {
        // Unboxes the map value, so calling this before setModelId or a load fails on the absent
        // key.
        return (Long) get("model");
    }

    @Override
    public void setNumber(String number) {
        put("number", number);
    }

    @Override
    public String getNumber() {
        return (String) get("number");
    }

    @Override
    public void setName(String name) {
        put("name", name);
    }

    @Override
    public String getName() {
        return (String) get("name");
    }

    public void setLeftformula(String leftformula) {
        put("leftformula", leftformula);
    }

    public String getLeftformula() {
        return (String) get("leftformula");
    }

    public void setLformulatemp(String lformulatemp) {
        put("lformulatemp", lformulatemp);
    }

    public String getLformulatemp() {
        return (String) get("lformulatemp");
    }

    public void setRightformula(String rightformula) {
        put("rightformula", rightformula);
    }

    public String getRightformula() {
        return (String) get("rightformula");
    }

    public void setRformulatemp(String rformulatemp) {
        put("rformulatemp", rformulatemp);
    }

    public String getRformulatemp() {
        return (String) get("rformulatemp");
    }

    public void setComparetype(String comparetype) {
        put("comparetype", comparetype);
    }

    public String getComparetype() {
        return (String) get("comparetype");
    }

    public void setAllowamount(double allowamount) {
        put("allowamount", allowamount);
    }

    public double getAllowamount() {
        // Unboxes the stored Double; requires setAllowamount or a load to have run first.
        return (Double) get("allowamount");
    }


    public void setChkeffecttype(String chkeffecttype) {
        put("chkeffecttype", chkeffecttype);
    }

    public String getChkeffecttype() {
        return (String) get("chkeffecttype");
    }

    public void setOrg(long org) {
        put("org", org);
    }

    public long getOrg() {
        return (Long) get("org");
    }

    public void setTemplate(long template) {
        put("template", template);
    }

    /**
     * Sets only the field that getMultiTemplate reads; the DynamicObjectCollection overload below
     * writes the map key "multitemplate" instead, and the two are not linked.
     */
    public void setMultiTemplate(List<MultiTemplateModel> templates) {
        this.multitemplate = templates;
    }

    public void setMultiTemplate(DynamicObjectCollection templates) {
        put("multitemplate", templates);
    }

    public long getTemplate() {
        // Unlike the other long getters, this one tolerates an absent value and returns 0L.
        return get("template") == null ? 0L : ((Long) get("template")).longValue();
    }

    public List<MultiTemplateModel> getMultiTemplate() {
        return this.multitemplate;
    }

    public void setCreateTime(Date createTime) {
        put("createTime", createTime);
    }

    public Date getCreateTime() {
        return (Date) get("createTime");
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }

    public Date getModifyTime() {
        return (Date) get("modifytime");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public long getCreatorId() {
        return (Long) get("creator");
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public long getModifierId() {
        return (Long) get("modifier");
    }

    public final void setStatus(String status) {
        put("status", status);
    }

    public String getStatus() {
        return (String) get("status");
    }

    public void setDescription(Object description) {
        put("description", description);
    }

    /**
     * When the description is an OrmLocaleValue whose zh_CN text is empty but whose "GLang" entry
     * is not, it copies that entry into zh_CN in place. The stored object is therefore changed by
     * reading it. Example: zh_CN "" and GLang "Check A" leaves zh_CN "Check A". Other types are
     * returned unchanged.
     */
    public Object getDescription() {
        Object desc = get("description");
        if (desc instanceof OrmLocaleValue) {
            OrmLocaleValue des = (OrmLocaleValue) desc;
            if (StringUtils.isEmpty(des.getLocaleValue_zh_CN()) && StringUtils.isNotEmpty(des.get("GLang"))) {
                des.setLocaleValue_zh_CN(des.get("GLang"));
            }
        }
        return desc;
    }

    public void setIsLink(boolean isLink) {
        put("islink", isLink);
    }

    public boolean isLink() {
        // Returns false when islink was never set, instead of unboxing null.
        if (get("islink") == null) {
            return false;
        }
        return (boolean) get("islink");
    }

    public void setRangeTxt(String rangeTxt) {
        put("rangetxt", rangeTxt);
    }
    
    public String getRangeTxt() {
        // Reads the same key as getMultiNameRangeTxt; after a non-String value is stored through
        // setMultiNameRangeTxt, this cast throws ClassCastException.
        return (String) get("rangetxt");
    }
    
    public void setMultiNameRangeTxt(Object multiNameRangeTxt) {
        put("rangetxt", multiNameRangeTxt);
    }
    
    public Object getMultiNameRangeTxt() {
        return get("rangetxt");
    }

    public void setVRangeTxt(String vrangeTxt) {
        put("vrangetxt", vrangeTxt);
    }

    public String getVRangeTxt() {
        return (String) get("vrangetxt");
    }

    public void setMRangeTxt(String mrangeTxt) {
        put("mrangetxt", mrangeTxt);
    }

    public String getMRangeTxt() {
        return (String) get("mrangetxt");
    }

    public void setPeriodTxt(String periodTxt) {
        put("periodtxt", periodTxt);
    }

    public String getPeriodTxt() {
        return (String) get("periodtxt");
    }

    /**
     * Shares the fixdimtxt key with setMultiNameFixDimTxt, so whichever setter runs last wins.
     */
    public void setFixDimTxt1(String fixDimTxt) {
        put("fixdimtxt", fixDimTxt);

    }

    public String getFixDimTxt() {
        return (String) get("fixdimtxt");
    }
    
    public void setMultiNameFixDimTxt(Object fixDimTxt) {
        put("fixdimtxt", fixDimTxt);
    }
    
    public Object getMultiNameFixDimTxt() {
        return get("fixdimtxt");
    }

    public void setVFixDimTxt(String vfixDimTxt) {
        put("vfixdimtxt", vfixDimTxt);
    }

    public String getVFixDimTxt() {
        return (String) get("vfixdimtxt");
    }

    public void setMFixDimTxt(String mfixDimTxt) {
        put("mfixdimtxt", mfixDimTxt);
    }

    public String getMFixDimTxt() {
        return (String) get("mfixdimtxt");
    }

    public List<MemberRangeEntry> getScope() {
        // Entries with at least one member whose limit type is INBOUND.
        return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
    }

    public List<MemberRangeEntry> getUnScope() {
        return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType());
    }

    public void setTempMatchRule(String tempmatchrule) {
        put("tempmatchrule", tempmatchrule);
    }

    public String getTempMatchRule() {
        return (String) get("tempmatchrule");
    }

    public List<MemberRangeEntry> getMapdim() {
        return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
    }

    /**
     * An entry is added once as soon as any of its members matches, thanks to the break, and list
     * order follows the source list. An entry holding members of several limit types appears in
     * each matching view. An empty member range gives an empty list.
     */
    private List<MemberRangeEntry> getMemberRangeEntriesByType(String limittype) {
        List<MemberRangeEntry> mbrs = new ArrayList<>(10);
        for (MemberRangeEntry mbr : getMemberRangeEntries()) {
            for (ChkMember cm : mbr.getAllMembProperties()) {
                if (limittype.equals(cm.getLimittype())) {
                    mbrs.add(mbr);
                    break;
                }
            }
        }
        return mbrs;
    }

    public boolean isDistcslscheme() {
        return isdistcslscheme;
    }

    public void setIsdistcslscheme(boolean isdistcslscheme) {
        this.isdistcslscheme = isdistcslscheme;
    }

    public DynamicObjectCollection getMulCslscheme() {
        return mulCslScheme;
    }

    public void setMulCslscheme(DynamicObjectCollection mulCslscheme) {
        this.mulCslScheme = mulCslscheme;
    }

    public DynamicObjectCollection getMulStage() {
        return mulStage;
    }

    public void setMulStage(DynamicObjectCollection mulStage) {
        this.mulStage = mulStage;
    }

    public DynamicObjectCollection getEffectivePeriod() {
        return effectivePeriod;
    }

    public void setEffectivePeriod(DynamicObjectCollection effectivePeriod) {
        this.effectivePeriod = effectivePeriod;
    }

    @Override
    public String toString() {
        // Prints map entries with non-null values, then a fixed string of six of the plain fields.
        // effectivePeriod, chineseformula, isPureXdmFormula and multiLangName are not included.
        ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
        forEach((k, v) -> {
            if (v != null) {
                builder.append(k, v);
            }
        });
        builder.append(
                "multitemplate=" + multitemplate + ", umtemp=" + umtemp + ", isEdit=" + isEdit + ", isdistcslscheme=" + isdistcslscheme + ", mulCslScheme="
                        + mulCslScheme + ", mulStage=" + mulStage);
        return builder.toString();
    }

    /**
     * Sets the plain field only; the loader fills the separate map key "chineseformula" through
     * setMultiChineseFormula, so after a load this getter still returns null unless set here.
     */
    public void setChineseformula(String chineseformula) {
        this.chineseformula = chineseformula;
    }

    public String getChineseformula() {
        return chineseformula;
    }

    public void setMultiChineseFormula(Object multiChineseFormula) {
        put("chineseformula", multiChineseFormula);
    }

    public Object getMultiChineseFormula() {
        return get("chineseformula");
    }

    public Object getMultiLangName() {
        // Falls back to the String name from the map when no multi-language value was set.
        return multiLangName == null ? getName() : multiLangName;
    }

    public void setMultiLangName(Object multiLangName) {
        this.multiLangName = multiLangName;
    }
}
