/*
 * Selection by the id of a defined property value, expanded to the dimension members that carry
 * it. resolveItems finds the value in the "bcm_definedpropertyvalue" cache and matches members
 * through MembRangeItem with the property flag set to true. The range defaults to the value of
 * RangeEnum.VALUE_10 unless the three-argument constructor supplies one. When the value is missing
 * from the cache, each method falls back: empty results, placeholder text or no "number" entry.
 */
package kd.fi.bcm.business.adjust.model.scope;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * @Description 维度值组合
 */
public class PropMember implements IDimensionMember {

	private static final long serialVersionUID = 1L;

	/**
	 * @Description 维度成员表达的适用范围
	 */
	private final ExceptEnum applyType;

	/**
	 * 维度属性值
	 */
	private final long propId;

	/**
	 * 维度属性值的范围
	 */
	private int scope = RangeEnum.VALUE_10.getValue();

	public PropMember(long propId) {
		// Defaults the apply type to APPLICABLE and keeps the default range.
		this(propId, ExceptEnum.APPLICABLE);
	}

	public PropMember(long propId, ExceptEnum applyType) {
		this.propId = propId;
		this.applyType = applyType;
	}

	public PropMember(long propId, int scope, ExceptEnum applyType) {
		this.propId = propId;
		this.applyType = applyType;
		this.scope = scope;
	}

	@Override
	public ExceptEnum getApplyType() {
		return applyType;
	}

	@Override
	public Map<Long, SimpleItem> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
		Map<Long, SimpleItem> result = new HashMap(16);
		// A value missing from the cache yields an empty map: as an applicable selection it adds
		// nothing, and as an exclusion it removes nothing.
		IDNumberTreeNode propIdNode = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", ds.getModelId()).get(this.getPropId());
		if (propIdNode != null) {
			// Matches with the value's long number, the stored range and the property flag set to
			// true.
			MembRangeItem rangeItem = new MembRangeItem(ds.getDimension().getEntity(), this.getPropId(), propIdNode.getLongNumber(), this.scope, true,
					ds.getModelId());
			rangeItem.matchItems(c -> {
				result.put((Long)c.id, c);
			});
		}
		return result;
	}

	@Override
	public String toPlantString(DimensionVersionScope ds, boolean isShowApplyType) {
		IDNumberTreeNode propIdNode = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", ds.getModelId()).get(this.getPropId());
		if (propIdNode == null) {
			return "prop not found";
		}
		// Gives the optional apply-type name, then the property number, ":" and the value name.
		return (isShowApplyType ? getApplyType().getName() : "") + propIdNode.getProperty("property.number") + ":" + propIdNode.getName();
	}

	@Override
	public Map<String, String> getSelectRange(DimensionVersionScope ds) {
		IDNumberTreeNode propIdNode = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", ds.getModelId()).get(this.getPropId());
		Map<String, String> selectRange = new HashMap<String, String>(16);
		selectRange.put("id", Long.toString(this.getPropId()));
		// The number is omitted when the property value is missing from the cache.
		if (propIdNode != null) {
			selectRange.put("number", propIdNode.getNumber());
		}
		selectRange.put("scope", Integer.toString(this.scope));
		selectRange.put("isexcept", this.getApplyType().getCode());
		// "pid" repeats the property value id stored under "id".
		selectRange.put("pid", Long.toString(this.getPropId()));
		return selectRange;
	}

	public long getPropId() {
		return propId;
	}
}
