/*
 * Resolves extension field codes and dimension codes of one model to the column names they are
 * mapped to. Each lookup map is queried on its first use and then kept in the instance, so later
 * calls are answered from memory. Field lookups are limited to the children of the group row whose
 * number is extGroup, found through getParentObject. Dimension codes with no mapping fall back to
 * a system dimension sign or to the code itself.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度替换字段
 *
 */
public class ExtFieldMappedService implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long modelId;
	private String extGroup;
	private Map<String, String> dimsLoadMap;
	private Map<String, String> colsLoadMap;

	public ExtFieldMappedService(Long modelId, String extGroup) {
		this.modelId = modelId;
		this.extGroup = extGroup;
	}

	/**
	 * 取得扩展字段映射
	 * 
	 * @param cols
	 * @return  map key:字段编码，value：关联表字段
	 */
	public Map<String, String> getColsFieldMapped(String[] cols) {
		Map<String, String> fieldMapped = Maps.newLinkedHashMap();
		if (cols.length == 0) {
			return fieldMapped;
		}
		QFilter modelfilter = new QFilter("model", "=", this.modelId);
		// The group id is cached per thread under the model id plus group number; a missing group
		// gives 0, so the query filters on parent 0.
		Long parentId = ThreadCache.get("getParentId" + modelId + extGroup, () -> {
		    DynamicObject parentObject = getParentObject();
		    return parentObject == null ? 0L : parentObject.getLong("id");
		});
		QFilter mappedfilter = new QFilter("parent", "=", parentId);
		// Loaded once per instance; numbers must be unique in the result, since Collectors.toMap
		// throws on a duplicate key.
		if (this.colsLoadMap == null) {
			this.colsLoadMap = QueryServiceHelper.query("bcm_structofextend", "number, fieldmapped",
					new QFilter[] { modelfilter, mappedfilter }).stream()
							.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
									dynamicObject -> dynamicObject.getString("fieldmapped")));
		}
		for (int i = 0; i < cols.length; i++) {
			String col = cols[i];
			// Output order follows cols, and a code with no mapping is kept with a null value.
			fieldMapped.put(col, this.colsLoadMap.get(col));
		}
		return fieldMapped;
	}

	/**
	 * Returns null when the model has no group row with the extGroup number.
	 */
	public DynamicObject getParentObject() {
        QFilter qfilter = new QFilter("model", "=", modelId)
				.and("number", "=", extGroup);
		return QueryServiceHelper.queryOne("bcm_structofextend",
				"id, grouptype, isparticipmerge", new QFilter[] { qfilter });
	}

	/**
	 * 取得关联维度
	 * 
	 * @param dims
	 * @return map key:维度编码，value：关联表字段
	 */
	public Map<String, String> getDimsFieldMapped(String[] dims) {
		Map<String, String> fieldMapped = Maps.newLinkedHashMap();
		if (dims.length == 0) {
			return fieldMapped;
		}
		QFilter filter = new QFilter("model", "=", this.modelId);
		// Loaded once per instance with every dimension of the model, whatever dims asks for.
		if (this.dimsLoadMap == null) {
			this.dimsLoadMap = QueryServiceHelper.query("bcm_dimension", "number, fieldmapped", new QFilter[] { filter })
					.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
							dynamicObject -> dynamicObject.getString("fieldmapped")));
		}

		for (int i = 0; i < dims.length; i++) {
			String dim = dims[i];
			String mapped = this.dimsLoadMap.get(dim);
			// An empty or absent mapping falls back: a system dimension number maps to its enum
			// sign, and any other code, say X, maps to X itself.
			if (StringUtils.isEmpty(mapped)) {
				if (SysDimensionEnum.getEnumByNumber(dim) == null) {
					mapped = dim;
				} else {
					mapped = SysDimensionEnum.getEnumByNumber(dim).getSign();
				}
			}
			fieldMapped.put(dim, mapped);
		}
		return fieldMapped;
	}
}
