/*
 * Represents a system property of a dimension, whose number may carry a prefix before ':'. Apart
 * from the row constructor, which keeps the stored scope, construction forces the equals range.
 * Both resolve methods always query with that range, passing the full stored number and id.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.RangeEnum;

public class SysPropertyDimensionMember extends AbstractDimensionMember implements Serializable {

    public SysPropertyDimensionMember(Dimension dimension, DynamicObject dy) {
        super(dimension, dy);
    }

    /**
     * The scope argument is ignored.
     */
    public SysPropertyDimensionMember(Dimension dimension, String fieldName, Long id, int scope) {
        //系统字段为等于
        super(dimension, fieldName, id, RangeEnum.VALUE_10.getValue());
    }

    public SysPropertyDimensionMember(Dimension dimension, String fieldName, Long id, int scope, int applyType) {
        //系统字段为等于
        super(dimension, fieldName, id, RangeEnum.VALUE_10.getValue(), applyType);
    }
    @Override
    public Set<String> resolveItems(String model, VersionParam versionParam) {
        // Queries with RangeEnum.VALUE_10 regardless of this.scope, so a scope loaded from a row
        // affects only output such as toString, not resolution.
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(this.dimension.getEntity(), this.id,
                this.number, RangeEnum.VALUE_10.getValue(), model, null);
    }

    @Override
    public Set<Long> resolveItemIds(String model, VersionParam versionParam) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(this.dimension.getEntity(), this.id, this.number,
                RangeEnum.VALUE_10.getValue(), model, null);
    }

    @Override
    public String getNumber() {
        if (super.getNumber().contains(":")) {
            return super.getNumber().split(":")[1];
        }
        return super.getNumber();
    }

    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // Looks up the name by the stripped number but shows the full stored number in
        // parentheses.
        sb.append(dimensionMemberMap.get(this.getNumber())).append("(").append(super.getNumber()).append(")");
        if (!(this.scope == 0) && !(this.scope == 10)){
            sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_1", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(this.scope).getName());//的
        }
        sb.append(';');
        return sb.toString();
    }
    @Override
    public Map<String, String> getDimMember() {
        // Adds pid equal to the id, so the id must be non-null here as well.
        Map<String, String> dimMember = super.getDimMember();
        dimMember.put("pid", getId().toString());
        return dimMember;
    }

    @Override
    public String toString() {
        return String.format("%s@%s@%s", this.dimension.getNumber(), this.number, RangeEnum.getRangeByVal(this.scope).getNumber());
    }
}
