/*
 * Builds lookups of related-party storage members for a consolidation model and maps a member's
 * data type to filter values. getAllAssoMembers first checks the model's "CM043" config flag. It
 * then queries the dimensions whose member entity is in ENTITY_NAMES and, for each one, calls
 * getAssoByDim, which keeps a member-number to storage-member-number map per model and dimension
 * in the common cache. getAllAssoMembersExcludeOrg starts from that table and, for organizations
 * listed as exceptions under the same config, keeps only the my-company row. getDataTypeByMem
 * works on its own and groups a dimension's enum items by data type.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.lang3.StringUtils;

/**
* @Description 关联方存储成员
*/
public class AssoStorageMemUtil {
	public final static String assoMembInModel = "assoMembInModel";
	// 模型中存在关联方存储成员的维度类型
	public final static List<String> ENTITY_NAMES = Arrays.asList("bcm_accountmembertree",
			"bcm_icmembertree","bcm_userdefinedmembertree","bcm_processmembertree",
			"bcm_audittrialmembertree","bcm_mycompanymembertree","bcm_rulemembertree","bcm_changetypemembertree");

	/**
	 * 处理成员分析的类型转换
	 * @param dynamicObject
	 * @return
	 */
	public static Map<String, List<Object>> getDataTypeByMem(DynamicObject dynamicObject){

		// The result holds "datatype" (the allowed data type codes) and "edatatype" (ids of enum
		// items with the matching type); it stays empty when the data type matches no branch.
		Map<String, List<Object>> map = new HashMap<>(16);
		String datatype = dynamicObject.getString("datatype");

		List<Object> defaultType = Arrays.asList("0","1");
		String numerType = "2";
		String textType = "3";
		String dateType = "4";
		String rateType = "5";

		QFilter qf = new QFilter("dimension", "=", dynamicObject.getLong("dimension"));
		//bcm_enumitem-枚举项成员
		DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem", "id, datatype", qf.toArray());
		// When ids repeat, the datatype seen first is kept.
		Map<Long, String> euId2Dts = enumItems.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("datatype"), (v1,v2) -> v1));
		Map<String, List<Object>> dt2Ids = new HashMap<>(16);
		enumItems.forEach(x -> {
			List<Object> ids = dt2Ids.computeIfAbsent(x.getString("datatype"), k -> new ArrayList<>(10));
			ids.add(x.getLong("id"));
		});
		// For enum-typed members, the real type is read from the referenced enum item. If that
		// item is not among this dimension's enum items, datatype becomes null, no branch matches,
		// and the map is returned empty.
		if (DataTypeEnum.ENUMTP.index.equals(datatype)) {
			datatype = euId2Dts.get(dynamicObject.getLong("enumitem"));
		}
		// Codes "0" and "1" both map to the pair [0,1]; edatatype is taken from items of type "1",
		// and any edatatype is null when no enum item has that type.
		if (defaultType.contains(datatype)) {
			map.put("datatype", defaultType);
			map.put("edatatype", dt2Ids.get("1"));
		} else if (DataTypeEnum.UNCURRENCY.index.equals(datatype)) {
			map.put("datatype", Collections.singletonList(numerType));
			map.put("edatatype", dt2Ids.get(numerType));
		} else if (DataTypeEnum.TXT.index.equals(datatype)) {
			map.put("datatype", Collections.singletonList(textType));
			map.put("edatatype", dt2Ids.get(textType));
		} else if (DataTypeEnum.DATETP.index.equals(datatype)) {
			map.put("datatype", Collections.singletonList(dateType));
			map.put("edatatype", dt2Ids.get(dateType));
		} else if (DataTypeEnum.PROPORTION.index.equals(datatype)) {
			map.put("datatype", Collections.singletonList(rateType));
			map.put("edatatype", dt2Ids.get(rateType));
		}
		return map;
	}



	/**
	 * @param modelNum 模型编码
	 * @return 返回 Table<String, String, String> assoMemMap, <维度编码,关联方存储成员,关联方成员>
	 */
	public static Table<String, String, String> getAllAssoMembers(String modelNum) {
		// Resolves the model number to an id and delegates.
		long modelId = MemberReader.findModelIdByNum(modelNum);
		return getAllAssoMembers(modelId);
	}

	/**
	 * @param modelNum 模型编码
	 * @return 返回 Table<String, String, String> assoMemMap, <维度编码,关联方存储成员,关联方成员>
	 */
	@SuppressWarnings("unchecked")
	public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNum, String org1) {
		long modelId = MemberReader.findModelIdByNum(modelNum);
		Table<String, String, String> assoMemMap = getAllAssoMembers(modelId);
		// An empty organization returns the full, unfiltered table.
		if (StringUtils.isEmpty(org1)){ // 合并公司为空时
			return assoMemMap;
		}
		// Cached in the thread under a key with the model id, so one lookup serves every call
		// for that model in the same thread.
		Pair<Object, Set<String>> isOpen2ExtOrgs = (Pair<Object, Set<String>>) ThreadCache.get("isOpen2ExtOrgs" + modelId, () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
		// p1 holds the config value for the flag, and p2 holds the set of exception organization
		// numbers.
		boolean isOpen2 = ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1);// 是否启用第二套
		if (!isOpen2){ // 未启用第二套
			return assoMemMap;
		}
		// org1 is resolved to its entity member's number, which is cached per thread under "on"
		// plus org1.
		String orgRealNum = (String) ThreadCache.get("on"+org1, () -> MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), org1).getNumber());
		if (!isOpen2ExtOrgs.p2.contains(orgRealNum)){ // 不在例外组织中 按规矩来
			return assoMemMap;
		}

		// 例外组织只保留我方公司维度的关联方成员
		Table<String, String, String> newAssoMemMap = HashBasedTable.create();
		if (assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber())!=null){
			for (Map.Entry<String, String> entry : assoMemMap.row(DimTypesEnum.MYCOMPANY.getNumber()).entrySet()) {
				newAssoMemMap.put(DimTypesEnum.MYCOMPANY.getNumber(), entry.getKey(), entry.getValue());
			}
		}
		return newAssoMemMap;
	}

	/**
	 * @param modelId 模型id
	 * @return 返回 Table<String, String, String> assoMemMap, <维度编码,关联方存储成员,关联方成员>
	 */
	public static Table<String, String, String> getAllAssoMembers(long modelId) {
		Table<String, String, String> assoMemMap = HashBasedTable.create();
        // When the flag is off, the table is returned empty and no dimensions are queried.
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM043")) {
            return assoMemMap;
        }
		QFilter qf = new QFilter("model", "=", modelId);
		//处理维度下面有关联方存储成员，或者关联方数据
		qf.and("membermodel", "in", ENTITY_NAMES);
		//bcm_dimension-维度
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", qf.toArray());
		if (CollectionUtils.isEmpty(dims)){
			return assoMemMap;
		}
		dims.forEach(dim -> {
			Map<String, String> assoMaps = AssoStorageMemUtil.getAssoByDim(modelId, dim.getLong("id"), dim.getString("membermodel"));
			assoMaps.forEach((k, v) -> {
				// Pairs with an empty member number or an empty storage-member number are skipped.
				if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)){
					assoMemMap.put(dim.getString("number"), k, v);
				}
			});
		});
		return assoMemMap;
	}

	/** 拖关联方存储成员
	 * @param modelId
	 * @param dimId
	 * @param entityName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAssoByDim(long modelId, long dimId, String entityName) {
		// The key contains only the model and dimension ids, so the first map loaded for that pair
		// is returned whatever entityName is passed later.
		final String key = "getAssoByDim_" + modelId + "_" + dimId;
		return (Map<String, String>) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and(new QFilter("dimension", "=", dimId));
			//拖有关联方存储成员的情况
			filter.and(new QFilter("assostoremem", "!=", 0L));
			DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number,assostoremem.number", filter.toArray());
			Map<String, String> assoMaps = new HashMap<>(docs.size());
			docs.forEach(d -> {
				// If a member number repeats, the later row overwrites the earlier one.
				assoMaps.put(d.getString("number"), d.getString("assostoremem.number"));
			});
			return assoMaps;
		});
	}
}
