/*
 * Selection defined by a common-field string of the form "key:name", resolved through
 * CreateCommonFieldUtil against the dimension's entity and model. It carries no range of its own,
 * and its select-range map always reports scope "10". Its apply type defaults to APPLICABLE.
 */
package kd.fi.bcm.business.adjust.model.scope;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * 维度值组合
 */
public class PrefPropertyMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    /**
     * @Description 维度成员表达的适用范围
     */
    private final ExceptEnum applyType;

    /**
     * 常用视图字段 格式 字段key:常用视图字段名称关键字
     */
    private final String commonField;

    public PrefPropertyMember(String commonField) {
        // Defaults the apply type to APPLICABLE.
        this(commonField, ExceptEnum.APPLICABLE);
    }

    public PrefPropertyMember(String commonField, ExceptEnum applyType) {
        this.commonField = commonField;
        this.applyType = applyType;
    }

    @Override
    public ExceptEnum getApplyType() {
        return applyType;
    }

    @Override
    public Map<Long, SimpleItem> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
        // Collectors.toMap throws IllegalStateException if two resolved items share an id.
        return CreateCommonFieldUtil.analysisCommonFiledSimpleItem(ds.getDimension().getEntity(), getCommonField(), ds.getModelId()).stream()
                .collect(Collectors.toMap(SimpleItem::getId, p -> p));
    }

    @Override
    public String toPlantString(DimensionVersionScope ds, boolean isShowApplyType) {
        // The name is built from the parts of the common field split on ":".
        return (isShowApplyType ? getApplyType().getName() : "") + CreateCommonFieldUtil.getName(this.getCommonField().split(":"));
    }

    public String getCommonField() {
        return commonField;
    }

    @Override
    public Map<String, String> getSelectRange(DimensionVersionScope ds) {
        Map<String, String> map = new HashMap<>();
        // The field must contain ":", since strs[1] is read; the map has no "isexcept" entry.
        String[] strs = this.commonField.split(":");
        String pid = CreateCommonFieldUtil.getField(strs[0], ds.getDimension().getMembermodel());
        // The id is pid followed by the text after the colon; e.g. pid "P" and field "key:abc"
        // give "Pabc".
        map.put("id", pid + strs[1]);
        map.put("scope", "10");
        map.put("number", this.commonField);
        map.put("name", CreateCommonFieldUtil.getName(strs));
        map.put("pid", pid);
        return map;
    }

}
