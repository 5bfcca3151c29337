/*
 * Holds one configured permission entry for a dimension member, with its id, long number, entity,
 * range and model, and passes every scope question to the PermControlStrategy chosen by its range.
 * Matching, item enumeration and query-filter building all call
 * PermControlStrategy.getStrategy(range) and pass this item as the context. The intercompany
 * variants take a VersionParam and write this member's id into it as the parent id before they
 * delegate or ask ICVersionServiceHelper for invalid ids. The caller's param therefore stays
 * changed after most of those calls. The member number is looked up once and kept when it was not
 * supplied, while getParentId runs a query on every call.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <strong style="color:red;">
 * 维度成员的配置的权限信息
 * </strong>
 * <p>
 * Used to save permission information of an user
 */
public class MembBaseItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long mId;
    private String mLongNumber;
    private String dimNumber;
    private RangeEnum range;
    //缓存用的id, range大于20000 也缓存20000, 大于10000 缓存10000
    private int rangeId;
    private String number;
    private String entityNum;
    private boolean isCustom = false;
    /**
     * Kept as Object, but getNumber parses it through toString, so it must hold a value whose text
     * is a long.
     */
    private Object modelId;
    private long schemeId;

    /**
     * Leaves rangeId at 0 and dimNumber and schemeId unset, so genKey includes "null" for the
     * dimension until setDimNumber is called.
     */
    public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        this.range = range;
        this.number = mnumber;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        // Ranges at or above the 20000 value map to VALUE_20000 and those at or above 10000 map to
        // VALUE_10000, so strategy lookup always gets a known enum while the exact id is kept. For
        // example, 20003 gives range VALUE_20000 and rangeId 20003.
        if (rangeId >= RangeEnum.VALUE_20000.getValue()){
            this.range = RangeEnum.VALUE_20000;
        }else if (rangeId >= RangeEnum.VALUE_10000.getValue()){
            this.range = RangeEnum.VALUE_10000;
        } else {
            this.range = RangeEnum.getRangeByVal(rangeId);
        }
        this.rangeId = rangeId;
        this.number = mnumber;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembBaseItem(Long mId, String mLongNumber, String dimNumber, RangeEnum range, int rangeId, String number,
                        String entityNum, boolean isCustom, Object modelId, long schemeId) {
        super();
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        this.dimNumber = dimNumber;
        this.range = range;
        this.rangeId = rangeId;
        this.number = number;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
        this.schemeId = schemeId;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public Long getmId() {
        return mId;
    }

    public String getmLongNumber() {
        return mLongNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setLongNumber(String longNumber) {
        this.mLongNumber = longNumber;
    }

    public RangeEnum getRange() {
        return range;
    }

    public String getNumber() {
        // When no number was supplied, the member is found by model, entity and mId, and its
        // number is stored. Custom items use the custom property value entity. Later calls return
        // the stored value without another lookup.
        if (StringUtils.isNotEmpty(number)) {
            return number;
        }
        number = MemberReader.findMemberById(
                Long.parseLong(modelId.toString()), isCustom ? "bcm_definedpropertyvalue"
                        : entityNum, mId).getNumber();
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public boolean isMatched(Object cpId) {
        // The strategy for this range decides whether cpId falls inside the scope rooted at this
        // member.
        return PermControlStrategy.getStrategy(range).isMatchPermission(this, cpId);
    }

    @SdkDeprecated
    @SDKMark
    public void matchItems(Consumer<SimpleItem> c) {
        PermControlStrategy.getStrategy(range).matchItems(this, c);
    }

    public Set<String> matchItem4UnmodifiableSet() {
        return PermControlStrategy.getStrategy(range).matchItem4UnmodifiableSet(this);
    }

    public Set<String> matchItem4IcUnmodifiableSet(VersionParam param) {
        // Overwrites the caller's parent id with this member's id before delegating, and does not
        // restore it afterward.
        param.setParentId(getmId());
        return PermControlStrategy.getStrategy(range).matchItem4IcUnmodifiableSet(this, param);
    }

    public Set<String> matchItem4IcUnmodifiableSet_Prop(VersionParam param) {
        // Custom items keep the param's parent id untouched and use the strategy's _All variant
        // instead.
        if (isCustom) {
            return PermControlStrategy.getStrategy(range).matchItem4IcUnmodifiableSet_All(this, param);
        }
        param.setParentId(getmId());
        return PermControlStrategy.getStrategy(range).matchItem4IcUnmodifiableSet(this, param);
    }

    public QFilter buildFilterByScope() {
        return PermControlStrategy.getStrategy(range).buildFilterByScope(this);
    }

    public long getParentId() {
        // Custom property values keep their parent in "parentid" and other entities keep it in
        // "parent". A reference object yields its id, and any other value is cast straight to
        // Long.
        String parent = isCustom ? "parentid" : "parent";
        DynamicObject dyna = QueryServiceHelper.queryOne(
                isCustom ? "bcm_definedpropertyvalue" : entityNum, parent,
                new QFilter[]{new QFilter("id", "=", mId)});
        Object obj = dyna.get(parent);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }
        return (Long) obj;
    }

    public String genKey(Object cpId) {
        // The parts are joined with no separator, so the key is only as distinct as the
        // concatenated text.
        return modelId + dimNumber + mId + range + isCustom + cpId;
    }

    public String genVersionKey(VersionParam param) {
        // Reads the param's parent id as it stands, so the key depends on any earlier call that
        // set it.
        return modelId + dimNumber + mId + range + isCustom + param.getSceneId() + param.getYearId() +
                param.getPeriodId() + param.getParentId();
    }

    @Override
    public String toString() {
        return String.format("mId:%s, mLongNumber:%s, range:%s,, rangeId:%s number:%s, entityNum:%s, isCustom:%s, modelId:%s",
                mId, mLongNumber, range, rangeId, number, entityNum, isCustom, modelId);
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public QFilter buildFilterByScope4Ic(VersionParam param) {
        QFilter filter = buildFilterByScope();
        // Custom items exclude ids reported invalid under both the ICEntity and the ICOEntity
        // members of the intercompany dimension. Any other item excludes the invalid ids under its
        // own member.
        if (isCustom()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Long icID = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICEntity").getId();
            Long icOID = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICOEntity").getId();
            // Saves the caller's parent id because the next lines point it at each IC root in
            // turn.
            long spId = param.getParentId();
            param.setParentId(icID);
            Set<Long> icIDs = ICVersionServiceHelper.getInvalidIdByParent(param);
            param.setParentId(icOID);
            Set<Long> icoIds = ICVersionServiceHelper.getInvalidIdByParent(param);
            // Restores the saved parent id, so this branch leaves the param as it found it, unlike
            // the other branch.
            param.setParentId(spId);
            // An empty set adds no condition, which keeps a "not in" with no values out of the
            // filter.
            if (!icIDs.isEmpty()) {
                filter.and(new QFilter("id", "not in", icIDs));
            }
            if (!icoIds.isEmpty()) {
                filter.and(new QFilter("id", "not in", icoIds));
            }
            return filter;
        } else {
            // Here the param's parent id stays set to this member's id after return.
            param.setParentId(getmId());
            Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
            if (!ids.isEmpty()) {
                filter.and(new QFilter("id", "not in", ids));
            }
            return filter;
        }
    }

    public void matchItem4Ic(VersionParam param, Consumer<SimpleItem> consumer) {
        // Sets the parent id before delegating, so the strategy enumerates valid IC items under
        // this member.
        param.setParentId(getmId());
        PermControlStrategy.getStrategy(range).matchItem4Ic(this, consumer, param);
    }

    public Set<Long> getInvalidIC(VersionParam param) {
        // Overwrites the param's parent id, then returns the ids the version service reports as
        // invalid beneath this member.
        param.setParentId(getmId());
        return ICVersionServiceHelper.getInvalidIdByParent(param);
    }
}
