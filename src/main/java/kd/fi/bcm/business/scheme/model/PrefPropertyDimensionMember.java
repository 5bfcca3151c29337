/*
 * Represents a custom property of a dimension, identified by a commonField string in prefix:suffix
 * form that also serves as the member number; there is no member id. Ids are resolved by parsing
 * that field against the dimension's member model. getDimMember builds a synthetic id from the
 * same two parts.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * description: 自定义维度成员属性
 */
public class PrefPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
    /**
     * Split on ':' by getName and getDimMember, which read the first two parts.
     */
    private String commonField;

    public PrefPropertyDimensionMember(Dimension dimension, String commonField, int scope) {
        super(dimension, commonField, null, scope);
        this.commonField = commonField;
    }
    @Override
    public Set<String> resolveItems(String model, VersionParam versionParam) {
        return null;
    }

    @Override
    public Set<Long> resolveItemIds(String model, VersionParam versionParam) {
        // model is converted with LongUtil.toLong before being passed on together with the member
        // model and commonField.
        return CreateCommonFieldUtil.analysisCommonFiled(dimension.getMembermodel(), commonField, LongUtil.toLong(model));
    }

    public String getName() {
        String[] strs = this.commonField.split(":");
        return CreateCommonFieldUtil.getName(strs);
    }

    public String getCommonField() {
        return commonField;
    }

    @Override
    public String toString(Map<String, String> dimensionMemberMap) {
        StringBuilder sb = new StringBuilder();
        // The display name comes from the split commonField, not from dimensionMemberMap, which
        // this override ignores.
        sb.append(getName()).append("(").append(getNumber()).append(")");
        if (!(this.scope == 0) && !(this.scope == 10)){
            sb.append(ResManager.loadKDString("的", "PrefPropertyDimensionMember_1", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(this.scope).getName());//的
        }
        sb.append(';');
        return sb.toString();
    }

    @Override
    public Map<String, String> getDimMember() {
        Map<String, String> map = new HashMap<>();
        String[] strs = commonField.split(":");
        String pid = CreateCommonFieldUtil.getField(strs[0],dimension.getMembermodel());
        map.put("id",pid +strs[1]);
        map.put("scope","10");
        map.put("number",this.commonField);
        map.put("name",CreateCommonFieldUtil.getName(strs));
        map.put("pid",pid);
        return map;
    }
    @Override
    public String toString() {
        return String.format("%s@%s@%s", this.dimension.getNumber(), this.number, RangeEnum.getRangeByVal(this.scope).getNumber());
    }
}
