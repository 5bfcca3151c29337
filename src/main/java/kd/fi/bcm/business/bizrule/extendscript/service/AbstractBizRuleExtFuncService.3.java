package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Runs extended-data rule functions against an extends data model in the current computing scope.
 */
public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractBizRuleExtFuncService.class);

	@Override
	public void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
		// A model number given in the scope must match the node's data model.
		if ((StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber()))) {
			throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。",
					"ScriptBuiltinExtHelper_36", "fi-bcm-computing"));
		}
		if (!BizRuleUtil.canEditExtData(outline, xdmScopeInfo))
			return;
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
		}

		ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
		// 校验背景维度
		checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);
		// 映射关系
		Map<String, String> numToFieldMap = new HashMap<>(16);
		Map<String, String> fieldToNumMap = new HashMap<>(16);
		for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
			String col = extFieldEntry.getExtField().getNumber();
			String mapped = extFieldEntry.getExtField().getMapped();
			numToFieldMap.put(col, mapped);
			fieldToNumMap.put(mapped, col);
		}

		// Sorted in reverse order so that a number which extends another is replaced first; for
		// example "A10" is rewritten before "A1", so it never becomes the mapped name of "A1"
		// followed by "0".
		List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		// 检验可用性
		if(!"1".equals(extendsModel.getEnable())) {
			throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。",
					"ScriptBuiltinExtHelper_22", "fi-bcm-business"));
		}
		String message = checkExpression(expressions, numToFieldMap);

		//检测是否被锁定
		boolean isLock = checkDataLocked(outline, extendsModel.getId());
		// The lock check runs before the expression message is looked at, so on locked data an
		// invalid expression returns silently instead of throwing.
		if (isLock) {
			return;
		}

		if (StringUtils.isEmpty(message)) {
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			try (DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap)) {
				Map<String, String> expMap = new LinkedHashMap<>(10);
				for (int i = 0; i < expressions.length; i++) {
					// 取dataset时需要用字段名，这里把表达式的数字维修改为字段名
					for (String key : fields) {
						// Every occurrence is replaced, on both sides of "=", because the dataset
						// columns carry mapped field names, not field numbers.
						expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
					}
					// Each expression must contain "="; without one, indexOf gives -1 and
					// substring throws StringIndexOutOfBoundsException.
					int index = expressions[i].indexOf("=");
					// Removing before putting moves a repeated target to the end of the
					// LinkedHashMap, so the last assignment to a field wins and is also computed
					// last; a plain put would keep the first position.
					expMap.remove(expressions[i].substring(0, index).trim());
					expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
				}
				if (extendDataSet == null || extendDataSet.isEmpty()) {
					return;
				}
				String[] keys = new String[expMap.size()];
				String[] exps = new String[expMap.size()];
				// 将key和exp分开以便于updateFields
				int index = 0;
				for (Map.Entry<String, String> entry : expMap.entrySet()) {
					keys[index] = entry.getKey();
					exps[index] = entry.getValue();
					index++;
				}
				DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
				Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
				// Rows are keyed by "id"; a null or unreadable computed value is stored as zero
				// and still written.
				resultDataSet.forEachRemaining(row -> {
					Map<String, BigDecimal> map = new HashMap<>(16);
					for (String key1 : keys) {
						try {
							BigDecimal value1 = row.getBigDecimal(key1);
							map.put(key1, value1 == null ? BigDecimal.ZERO : value1);
						} catch (Exception e) {
							logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e.getMessage());
							map.put(key1, BigDecimal.ZERO);
						}
					}
					if (!map.isEmpty()) {
						valueMap.put(row.getLong("id"), map);
					}
				});
				//增加锁定场景过滤
				checkLockScene(outline, extendsModel, valueMap);
				if (valueMap.size() == 0) {
					return;
				}
				for (Map<String, BigDecimal> values : valueMap.values()) {
					for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
						String key = fieldToNumMap.get(entry.getKey());
						BigDecimal value = entry.getValue();
						FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
						//枚举字段需校验计算结果是否在枚举值范围内
						if (fieldEntry != null && FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
							ExtField extField = fieldEntry.getExtField();
							//枚举字段对值做判断
							if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
								DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
									return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray());
								});
								QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
								idQf.and(new QFilter("model", "=", extendsModel.getModelId()));
								// The cache key holds the model number and enum item, so values
								// are queried once per thread for each pair.
								DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(extendsModel.getModelId()) + "|" + extField.getEnumItemId(), () -> {
									return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray());
								});
								List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
								Optional<String> first=enumValues.stream().filter(val->{
									// The comparison is numeric, so a result of 1.00 matches an
									// enum value of "1".
									return new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0 ? true :false;
								}).findFirst();
								// One out-of-range value aborts the whole call before any row is
								// updated.
								if(!first.isPresent()) {
									throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。",
											"ScriptBuiltinExtHelper_39", "fi-bcm-business"),key));
								}
							}
						}
					}

				}

				String groupType = extendsModel.getExtendsGroupType();
				// Only the COMMON group type writes to bcm_extenddata; every other group type
				// writes to bcm_extenddata_bus.
				String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";

				String prefix = "UPDATE t_" + extendEntity + " SET ";
				StringBuilder sql = new StringBuilder(prefix);
				StringJoiner stringJoiner = new StringJoiner(",");
				for (String key : keys) {
					// Columns are named "f" plus the mapped field name, in the same order as keys.
					stringJoiner.add("f" + key + " = ?");
				}
				sql.append(stringJoiner);
				sql.append("where fid = ?");

				List<Object[]> paramsList = new LinkedList<>();

				valueMap.forEach((id, values) -> {
					// Parameters follow keys in order, with the row id last to match "fid = ?".
					Object[] params = new Object[keys.length + 1];
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						params[i] = values.get(key);
					}
					params[keys.length] = id;
					paramsList.add(params);
				});
				// The per-statement update counts are summed for the log only.
				int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
				int sum = Arrays.stream(countArray).sum();
				logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
			}
		} else {
			throw new BizRuleException(message);
		}

	}

	/**
	 * 是否数据已被锁定
	 */
	private boolean checkDataLocked(IOutline outline, long extModelId) {
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Pair pair = (Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber());
		String processNum = (String) pair.p2;

		// 查询引用实体, 当前是流程时，实际需锁定的是引用实体的上级；否则为实体本身
		Pair pairOrg = (Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber());
		Long entityId = (Long) pairOrg.p1;

		// For a related process the lock is checked on the parent of the entity, not on the entity
		// itself.
		if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
			entityId = MemberReader.findEntityMemberById(modelId, entityId).getParent().getId();
		}

		// 解析计算范围中“情景”维度成员。
		Long scenarioId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber())).p1;

		// 解析计算范围中“年度”维度成员。
		Long yearId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber())).p1;

		// 解析计算范围中“期间”维度成员。
		Long periodId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber())).p1;

		// 解析计算范围中“币别”维度成员。
		Long currencyId = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber())).p1;
		return ExtDataLockServiceHelper.isLocked(modelId, extModelId, entityId, scenarioId,
				yearId, periodId, currencyId);
	}

	/**
	 * 按锁定场景过滤锁定的数据
	 *
	 * @param valueMap     key:id，每个元素代表一条拓展数据
	 */
	public void checkLockScene(IOutline outline, ExtendsModel extendsModel, Map<Long, Map<String, BigDecimal>> valueMap) {
		if (valueMap.isEmpty()) {
			return;
		}

		// 解析计算范围中“情景”维度成员。
		String scenarioNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber())).p2;

		// 解析计算范围中“年度”维度成员。
		String yearNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber())).p2;

		// 解析计算范围中“期间”维度成员。
		String periodNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber())).p2;

		// 解析计算范围中“币别”维度成员。
		String currencyNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber())).p2;
		String entityNumber = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
		// Without a full set of scope member numbers, no row is removed.
		if (StringUtils.isEmpty(scenarioNumber) || StringUtils.isEmpty(yearNumber)
				|| StringUtils.isEmpty(periodNumber) || StringUtils.isEmpty(currencyNumber)
				|| StringUtils.isEmpty(entityNumber)) {
			return;
		}
		List<String> lockDims = DataLockHelper.getLockDimNumbers(extendsModel.getModelId());
		ExtendInfo extendInfo = new ExtendInfo(extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
		Set<Long> lockStageIds = ExtDataLockServiceHelper.getDataLockStageIds(extendsModel.getModelId(), extendInfo);
		// With neither lock dimensions nor lock stages there is nothing to filter against.
		if (lockDims.isEmpty() && lockStageIds.isEmpty()) {
			return;
		}

		MultiDimLockScope lockScope = MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(extendsModel.getModelId(),
				entityNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber);
		if (!lockStageIds.isEmpty()) {
			Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(null, lockStageIds);
			if (Boolean.TRUE.equals(lock.p1) && lock.p2 != null && !((List) lock.p2).isEmpty()) {
				valueMap.clear();
			}
		} else {
			Map<String, String> allLockDim2Fileds = DataLockHelper.getLockDimNumber2FiledMappings(extendsModel.getModelId());
			List<DimFieldEntry> lockDimFields = extendsModel.getDimFieldEntry().stream().filter(m -> lockDims.contains(m.getDimension().getNumber())).collect(Collectors.toList());
			// No row is removed when the model has no field for a lock dimension.
			if (lockDimFields.isEmpty()) {
				return;
			}
			Map<String, String> finalLockDim2Fields = new HashMap<>(16);
			for (DimFieldEntry lockDimField : lockDimFields) {
				finalLockDim2Fields.put(lockDimField.getDimension().getNumber(), allLockDim2Fileds.get(lockDimField.getDimension().getNumber()));
			}
			// 锁定的维度成员所在的拓展数据行id集合
			Set<Long> lockRemoveIds = new HashSet<>(16);
			QFBuilder qb = new QFBuilder("id", "in", valueMap.keySet());
			// Only the id and the lock dimension fields are loaded for the rows being updated.
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_extenddata", "id,"+String.join(",", finalLockDim2Fields.values()), qb.toArray());
			for (DynamicObject extData : dys) {
				long id = extData.getLong("id");
				Map<String, String> lockDim2Membs = new HashMap<>(16);
				for (Map.Entry<String, String> entry : finalLockDim2Fields.entrySet()) {
					lockDim2Membs.put(entry.getKey(), extData.getString(entry.getValue()));
				}
				Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(lockDim2Membs, null);
				if (Boolean.TRUE.equals(lock.p1) && lock.p2 != null && !((List) lock.p2).isEmpty()) {
					lockRemoveIds.add(id);
				}
			}
			// 移除锁定数据
			valueMap.keySet().removeIf(lockRemoveIds::contains);
		}
	}


	@Override
	public ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());

		// 校验背景维度
		checkValidXDMScopeInfo(extendsModel, xdmScopeInfo);

		if (extendsModel == null)
			throw new BizRuleException(
					ResManager.loadKDString("getColSumSet函数参数中指定的拓展数据模型编码无效。",
							"AbstractBizRuleExtFuncService_0", "fi-bcm-business"));
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business"));
		}

		FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
		// Mapped names containing "textext" or "dateext" mark text and date fields, which cannot
		// be summed.
		if (fieldEntryByNumber.getExtField().getMapped().contains("textext")
				|| fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
			throw new BizRuleException(String.format(
					ResManager.loadKDString(
							"字段%s非数据类型，无法获取数据。", "ScriptBuiltinExtHelper_17", "fi-bcm-business"), number));
		}

		return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
	}

}
