/*
 * Represents one chosen dimension member together with a range code and an applicable or
 * not-applicable flag, and expands it into concrete members for the DimensionVersionScope passed
 * in. resolveItems builds a MembRangeItem from the member id and range and collects every matched
 * item keyed by id. For the InternalCompany dimension with a version parameter it matches against
 * the "bcm_icmembertree" entity through matchItem4Ic instead. For the Entity dimension with an
 * org-structure parameter it narrows the result to effective orgs. The text and select-range
 * methods look the member up in the thread cache by model number and dimension number.
 */
package kd.fi.bcm.business.adjust.model.scope;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 维度成员组合条件
 */
public class DimensionMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    /**
     * @Description 维度成员表达的适用范围
     */
    private final ExceptEnum applyType;

    /**
     * 成员值
     */
    private final long memberId;

    /**
     * 成员范围
     */
    private final int scope;

    public DimensionMember(long memberId, int scope) {
        // Defaults the apply type to APPLICABLE, so the member adds to the scope instead of
        // excluding from it.
        this(memberId, scope, ExceptEnum.APPLICABLE);
    }

    public DimensionMember(long memberId, int scope, ExceptEnum applyType) {
        this.applyType = applyType;
        this.memberId = memberId;
        this.scope = scope;
    }

    public long getMemberId() {
        return memberId;
    }

    public int getScope() {
        return scope;
    }

    @Override
    public ExceptEnum getApplyType() {
        return applyType;
    }

    @Override
    public Map<Long, SimpleItem> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
        // Results are keyed by member id; ids are cast from c.id, so every matched item must carry
        // a Long id, and a repeated id overwrites the earlier item.
        Map<Long, SimpleItem> result = new HashMap(16);
        // 内部公司单版本全量解析
        if (filterCondition != null && "InternalCompany".equals(ds.getDimension().getNumber()) && filterCondition.getICVersionParam() != null) {
            // The model number is needed because the thread cache is keyed by model number and
            // dimension number, not by model id.
            String modelNum = MemberReader.findModelNumberById(ds.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findNodeById(modelNum, "InternalCompany", this.getMemberId());
            // The node's id, long number and number feed the range item, and the raw scope int is
            // passed on as it is rather than as a RangeEnum.
            MembRangeItem rangeItem = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), this.getScope(), false, ds.getModelId());
            // matchItem4Ic applies the internal-company version parameter while matching, so only
            // members valid in that version reach the result.
            rangeItem.matchItem4Ic(filterCondition.getICVersionParam(), c -> {
                result.put((Long) c.id, c);
            });
        } else {
            // In the general case the range comes from RangeEnum.getRangeByVal(scope) and no long
            // number is passed.
            MembRangeItem rangeItem = new MembRangeItem(ds.getDimension().getEntity(), this.getMemberId(), null, RangeEnum.getRangeByVal(this.getScope()), false, ds.getModelId());
            rangeItem.matchItems(c -> {
                result.put((Long) c.id, c);
            });
            // 主体维度的单版本，过滤掉不在主体单版本范围内的成员
            if (filterCondition != null && "Entity".equals(ds.getDimension().getNumber()) && filterCondition.getOrgStructParam() != null) {
                // The chosen member itself is taken out before filtering so the org-structure
                // filter cannot drop it. Example: chosen member 100 matches {100, 101, 102}; if
                // the filter keeps only 101, the result is {101, 100}.
                SimpleItem mergeItem = result.remove(this.getMemberId());
                // Only ids that come back as keys from filterEffectiveOrgByMergeStruct survive.
                result.keySet().retainAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterCondition.getOrgStructParam(), result.keySet()).keySet());
                // 根节点单独处理
                if (mergeItem != null) {
                    // Re-adds the chosen member under its id converted by LongUtil.toLong2.
                    result.put(LongUtil.toLong2(mergeItem.id), mergeItem);
                }
            }
        }
        return result;
    }

    @Override
    public String toPlantString(DimensionVersionScope ds, boolean isShowApplyType) {
        IDNumberTreeNode memberBean = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(ds.getModelId()), ds.getDimension().getNumber(), this.getMemberId());
        if (memberBean == null) {
            // Returned when the member is not in the thread cache for this model and dimension.
            return "member not found";
        }
        StringBuilder sb = new StringBuilder();
        if (isShowApplyType) {
            sb.append(this.getApplyType().getName());
        }
        sb.append(memberBean.getName()).append("(").append(memberBean.getNumber()).append(")");
        // 过滤范围不为默认值
        if (!(scope == 0 || scope == 10)) {
            sb.append(ResManager.loadKDString("的", "DimensionMember_1", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(this.getScope()).getName());
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getSelectRange(DimensionVersionScope ds) {
        // The member must be present in the thread cache, because its number is read without a
        // check.
        IDNumberTreeNode memberBean = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(ds.getModelId()), ds.getDimension().getNumber(), this.getMemberId());
        Map<String, String> selectRange = new HashMap<String, String>();
        selectRange.put("id", Long.toString(this.getMemberId()));
        selectRange.put("number", memberBean.getNumber());
        selectRange.put("scope", Integer.toString(this.getScope()));
        selectRange.put("isexcept", this.getApplyType().getCode());
        return selectRange;
    }

    @Override
    public String toNumberString(DimensionVersionScope ds, boolean isShowApplyType) {
        IDNumberTreeNode memberBean = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(ds.getModelId()), ds.getDimension().getNumber(), this.getMemberId());
        // Gives "memberNumber@rangeNumber"; isShowApplyType has no effect here.
        return String.format("%s@%s", memberBean.getNumber(), RangeEnum.getRangeByVal(this.getScope()).getNumber());
    }
}
