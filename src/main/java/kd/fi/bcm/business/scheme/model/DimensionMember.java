/*
 * Plain dimension member whose selection is resolved by range queries into member numbers or ids,
 * with an internal-company path when a version parameter is given. It is rendered either as
 * localized display text or as a compact dimension@member@range key.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

public class DimensionMember extends AbstractDimensionMember implements Serializable{
    public DimensionMember(Dimension dimension, String number, Long id, int scope, int applyType){
        super(dimension, number, id, scope, applyType);
    }
    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(dimensionMemberMap.get(this.getNumber())).append("(").append(this.getNumber()).append(")");
        if (!(this.scope == 0) && !(this.scope == 10)) {
            sb.append(ResManager.loadKDString("的", "DimensionMember_1", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(this.scope).getName());//的
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Set<String> resolveItems(String model, VersionParam versionParam) {
        // Only an InternalCompany dimension with a non-null versionParam takes the IC query;
        // anything else uses the member-permission range query. Results go through BcmThreadCache
        // under the prefix plus the listed arguments, so a different model, number or scope gives
        // a separate entry.
        if (versionParam != null && "InternalCompany".equals(this.getDimension().getNumber())) {
            return BcmThreadCache.get("DimensionMember_resolveItems_ic", model, versionParam, this.number, this.scope, () ->
                    AdjustOperationHelper.queryIcMemberNumbersByRange(versionParam, this.number, RangeEnum.getRangeByVal(this.scope)));
        } else {
            return BcmThreadCache.get("DimensionMember_resolveItems", model, this.dimension, this.number, this.scope, () ->
                    QueryMemberDetailsHelper.queryMemberNumbersByRange(this.dimension.getEntity(),this.id, this.number, this.scope, model, DetailTypeEnum.MEMBERPERM));
        }
    }

    @Override
    public Set<Long> resolveItemIds(String model, VersionParam versionParam) {
        // Same split as resolveItems, but keyed and queried by member id instead of number.
        if (versionParam != null && "InternalCompany".equals(this.getDimension().getNumber())) {
            return BcmThreadCache.get("DimensionMember_resolveItemIds_ic", model, versionParam, this.id, this.scope, () ->
                    AdjustOperationHelper.queryIcMemberIdsByRange(versionParam, this.id, RangeEnum.getRangeByVal(this.scope)));
        } else {
            return BcmThreadCache.get("DimensionMember_resolveItemIds", model, this.dimension, this.id, this.scope, () ->
                    QueryMemberDetailsHelper.queryMemberIdsByRange(this.dimension.getEntity(), this.id, this.scope, model, DetailTypeEnum.MEMBERPERM));
        }
    }
    @Override
    public String toString() {
        return String.format("%s@%s@%s", this.dimension.getNumber(), this.number, RangeEnum.getRangeByVal(this.scope).getNumber());
    }
}
