/*
 * Helpers shared by data-integration query services for reading scheme setup and table metadata
 * before building queries. getScheme resolves an execution record to its scheme, and that scheme's
 * id drives getFieldListByDimMapping. getColumnNames lowercases column names so that they match
 * the lowercase "f"-prefixed names built from the dimension mapping. getMatIdsOfCurrentBatchByType
 * quotes ids only when the key column holds character data, so they can be placed in SQL text. No
 * state is kept between calls.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.StringUtil;

public abstract class AbstractDIDataQueryService implements IDIDataQueryService {
	
	
	/**
	 * Falls back to the raw column name when the label map has no entry. In step3 it keeps every
	 * underscore-separated part except the last, then appends the localized suffix. For example,
	 * "a_b_c" becomes "a_b_" plus the suffix. A name with no underscore splits into one part, so
	 * it stays unchanged.
	 */
	protected String getOlapColumnName(Map<String, String> lableMap, String curStep, String columnName) {
		String columnRealName = lableMap.get(columnName);
		if (columnRealName == null) {
			columnRealName = columnName;
		}
		if ("step3".equals(curStep)) {
			String[] split = columnRealName.split("_");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < split.length - 1; i++) {
				sb.append(split[i]).append("_");
			}
			sb.append(ResManager.loadKDString("入库", "IDIDataQueryService_1", "fi-bcm-business"));
			if (split.length > 1) {
				columnRealName = sb.toString();
			}
		}
		return columnRealName;
	}
	
	protected DynamicObject getScheme(Long executeId) {
		QFilter qf = new QFilter("id", "=", executeId);
		// Only the scheme id is read from the execution record. An unknown executeId gives an
		// empty result and the business exception below.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_isschemeexecuterec", "scheme.id", new QFilter[] { qf });
		if (query.size() <= 0) {
			throw new KDBizException(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0", "fi-bcm-business"));
		}
		Long schemeId = query.get(0).getLong("scheme.id");
		return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
	}
	
	/**
	 * Reads this scheme's dimension mappings in sequence order and turns each mapping number into
	 * table columns. Each name is lowercased and prefixed with "f". The exact column is preferred,
	 * and the "_t" variant (target) or "_s" variant (source) is used only when the exact one is
	 * absent. A name that matches neither variant is dropped. The first pair in the returned value
	 * is the source list and the second is the target list.
	 */
	protected Pair<List<String>, List<String>> getFieldListByDimMapping(List<String> columnNames, long schemeId) {
		QFilter schemeQf = new QFilter("scheme", "=", schemeId);
		DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[] { schemeQf }, "sequence");
		// 保证导出字段去重
		List<String> srcFieldList = new ArrayList<String>(16);
		List<String> tarFieldList = new ArrayList<String>(16);
		for (DynamicObject dynamicObject : dimMapping) {
			String number = dynamicObject.getString("number");
			if (StringUtil.isEmptyString(number)) {
				continue;
			}
			// Text before the first "-" lists target dimensions and text after it lists source
			// dimensions. For example, "Entity,Account-Acct" gives targets entity and account and
			// source acct. Anything after a second "-" is ignored.
			String[] split = number.split("-");
			String[] tarNames = split[0].split(",");// 目标维度
			for (String str : tarNames) {
				str = str.toLowerCase();
				if (columnNames.contains("f" + str) && !tarFieldList.contains("f" + str)) {
					tarFieldList.add("f" + str);
				} else if (columnNames.contains("f" + str + "_t") && !tarFieldList.contains("f" + str + "_t")) {
					tarFieldList.add("f" + str + "_t");
				}
			}
			if (split.length > 1) {// 有源维度字段
				String[] srcNames = split[1].split(",");// 源维度
				for (String str : srcNames) {
					str = str.toLowerCase();
					if (columnNames.contains("f" + str) && !srcFieldList.contains("f" + str)) {
						srcFieldList.add("f" + str);
					} else if (columnNames.contains("f" + str + "_s") && !srcFieldList.contains("f" + str + "_s")) {
						srcFieldList.add("f" + str + "_s");
					}
				}
			}
		}
		return Pair.onePair(srcFieldList, tarFieldList);
	}
	
	protected List<String> getColumnNames(String tableName) {
		// Lowercased so that the contains checks in getFieldListByDimMapping match regardless of
		// how the database reports case.
		List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, tableName);
		return columnNames.stream().map(String::toLowerCase).collect(Collectors.toList());
	}
	
	/**
	 * 字段为字符类型时给id加上单引号，否则原样返回
	 */
	protected Set<String> getMatIdsOfCurrentBatchByType(Set<String> matIdsOfCurrentBatch, String primaryKey, String table) {
		List<FieldInfo> filedInfos = DB.getFieldInfo(BCMConstant.DBROUTE, table);
		// The primary key name must equal the reported field name exactly, including case.
		Optional<FieldInfo> fieldInfoOpt = filedInfos.stream().filter(x -> x.getFieldName().equals(primaryKey)).findFirst();
		FieldInfo fieldInfo = fieldInfoOpt.get();
		String dataType = fieldInfo.getDataType();
		// Any data type whose name contains "char" counts as text, so the first three checks are
		// already covered by the last one. Only text keys get single quotes around each id.
		boolean isStringType = "character varying".equalsIgnoreCase(dataType) || "varchar".equalsIgnoreCase(dataType)
				|| "character".equalsIgnoreCase(dataType) || dataType.toLowerCase().contains("char");
		if (!isStringType) {
			return matIdsOfCurrentBatch;
		}
		return matIdsOfCurrentBatch.stream().map(x -> "'" + x + "'").collect(Collectors.toSet());
	}
	
}
