/*
 * Extends the base permission item with an isApply flag that is part of its cache key, and with
 * lazy filling of the member long number. When the long number is empty on read, it is resolved
 * from the custom property value tree or from MemberReader and stored, so later reads return it
 * directly.
 */
package kd.fi.bcm.business.permission.cache;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <strong style="color:red;">
 * 维度成员的配置权限控制信息
 * </strong>
 * <p>
 * Row Permission Memory Object
 */
@SDKMark
public class MembRangeItem extends MembBaseItem {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to true, and only the constructor taking isApply or setApply changes it.
     */
    private boolean isApply = true;

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId, boolean isApply) {
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
        this.isApply = isApply;
    }

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
    }

    public boolean isApply() {
        return isApply;
    }

    public void setApply(boolean apply) {
        isApply = apply;
    }

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        super(entityNum, mId, mLongNumber, mnumber, rangeId, isCustom, modelId);
    }

    @Override
    public String genKey(Object cpId) {
        // Adds isApply to the base key, so two items that differ only in that flag get separate
        // cache entries.
        return getModelId() + getDimNumber() + getmId() + getRange() + isCustom() + isApply + cpId;
    }

    @SdkDeprecated
    public MembRangeItem(String entityNum, Long mId, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        // Passes a null long number, so the value is filled on the first getmLongNumber call.
        this(entityNum, mId, null, mnumber, range, isCustom, modelId);
    }

    public MembRangeItem(String entityNum, Long mId, String mnumber, int rangeId, boolean isCustom, Object modelId) {
        // Goes through the base constructor's rangeId mapping, so 10000-plus and 20000-plus ids
        // become the wide enum values.
        this(entityNum, mId, null, mnumber, rangeId, isCustom, modelId);
    }

    /**
     * 第一次读取longnumber为空时按成员信息补全
     *
     * @return
     */
    @Override
    public String getmLongNumber() {
        if (StringUtils.isEmpty(super.getmLongNumber())) {
            if (isCustom()) {
                // getNumber may itself look the member up and store the number first.
                String number = getNumber();
                // With no number, the long number is found by the member id in the custom property
                // value tree.
                if (StringUtils.isEmpty(number)) {
                    setLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_definedpropertyvalue", getmId()));
                } else {
                    // Keeps only the segment after the first colon, so "A:B" becomes "B" before
                    // the lookup by number and model.
                    if (number.contains(":")) {
                        number = number.split(":")[1];
                    }
                    setLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_definedpropertyvalue", number, getModelId()));
                }
            } else {
                // Casts the model id to Long, so a non-custom item must carry its model id as a
                // Long.
                IDNumberTreeNode member = MemberReader.findMemberById((Long) getModelId(), getEntityNum(), getmId());
                setLongNumber(member.getLongNumber());
            }
        }
        return super.getmLongNumber();
    }
}
