/*
 * Builds, saves and deletes extended-dimension data rows, then marks the merge calculation status
 * for the affected entity, scenario, year, period and currency. saveData pre-generates IDs, and
 * prepareSaveData turns each input row into a new entity object. It also reloads and rewrites the
 * rows listed for update, and then applies currency handling and, for internal-trade input,
 * internal-trade rule processing. Deletion uses either a filter built from the fixed dimensions
 * and the owned organization, or an explicit ID list. overwrite runs delete and save in one
 * transaction. getOwnedOrg supplies the org value used both when writing rows and when building
 * the delete filter.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.innertrade.report.IntrBizRuleHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.StringUtils;

public class ExtDataSaveService {

	/**
	 * Used by save, delete and overwrite to log a failure before it is rethrown as
	 * EDSaveException.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtDataSaveService.class);
	public static final List<String> processByAdj = Lists.newArrayList("ADJ","CADJ","CCADJ","EJE");

	/**
	 * 扩展数据保存
	 * @param saveComInfo saveComInfo
	 * @return long[]
	 */
	public long[] saveData(EDSaveComInfo saveComInfo) {
		// The table depends only on the group type; see getExtendEntity.
		String extendEntity = getExtendEntity(saveComInfo);
		// 新增的数据
		List<Object[]> saveComInfoValues = saveComInfo.getValue();
		// id回写，预先生成ID
		long[] ids = GlobalIdUtil.genGlobalLongIds(saveComInfoValues.size());
		List<DynamicObject> extendDatas = prepareSaveData(saveComInfo, extendEntity, ids);
		// 保存数据
		save(extendEntity, extendDatas.toArray(new DynamicObject[0]));
		//更新合并状态
		updateCalculateStatus(saveComInfo);
		return ids;
	}

	private void copyMergeOrgCSTE2IRPT(EDSaveComInfo saveComInfo, List<DynamicObject> extendDatas, String extendEntity) {
		Map<String, String> fixDimMems = saveComInfo.getfixedDimension();
		if(!fixDimMems.containsKey(DimTypesEnum.ENTITY.getNumber()) || !fixDimMems.containsKey(DimTypesEnum.SCENARIO.getNumber())
				|| !fixDimMems.containsKey(DimTypesEnum.YEAR.getNumber()) || !fixDimMems.containsKey(DimTypesEnum.PERIOD.getNumber())
				|| !fixDimMems.containsKey(DimTypesEnum.CURRENCY.getNumber()) || !fixDimMems.containsKey(DimTypesEnum.PROCESS.getNumber())
				|| !fixDimMems.containsKey(DimTypesEnum.AUDITTRIAL.getNumber()))
			return;


		IDNumberTreeNode orgNode =
				MemberReader.findMemberByNumber(saveComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), fixDimMems.get(DimTypesEnum.ENTITY.getNumber()));
		IDNumberTreeNode sceneNode =
				MemberReader.findMemberByNumber(saveComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(), fixDimMems.get(DimTypesEnum.SCENARIO.getNumber()));

		IDNumberTreeNode yearNode =
				MemberReader.findMemberByNumber(saveComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(), fixDimMems.get(DimTypesEnum.YEAR.getNumber()));
		IDNumberTreeNode periodNode =
				MemberReader.findMemberByNumber(saveComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(), fixDimMems.get(DimTypesEnum.PERIOD.getNumber()));
		if (IDNumberTreeNode.NotFoundTreeNode == orgNode || IDNumberTreeNode.NotFoundTreeNode == sceneNode || IDNumberTreeNode.NotFoundTreeNode == yearNode ||
				IDNumberTreeNode.NotFoundTreeNode == periodNode) {
			return;
		}
		Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(saveComInfo.getModelId(), sceneNode.getId(),
			yearNode.getId(),periodNode.getId());
		String mdSource = mdsMap.get(orgNode.getId());
		//只考虑非叶子节点、CSTE数据源、本位币、过程为CSTE且审计痕迹为EntityInput的情况，复制分录并保存
		if (!orgNode.isLeaf() && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource) &&
				fixDimMems.get(DimTypesEnum.CURRENCY.getNumber()).equals(orgNode.getCurrency()) &&
				"CSTE".equals(fixDimMems.get(DimTypesEnum.PROCESS.getNumber())) && "EntityInput".equals(fixDimMems.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
			List<DynamicObject> copyDys = new ArrayList<>(extendDatas.size());
			for (DynamicObject extendData : extendDatas) {
				DynamicObject newData = (DynamicObject) OrmUtils.clone(extendData, true, true);
				copyDys.add(newData);
			}
			// 保存数据
			save(extendEntity, copyDys.toArray(new DynamicObject[0]));
			updateCalculateStatus(saveComInfo);
		}
	}

	/**
	 * New rows come from getValue() and take ids[i] as their key. Rows to update are loaded by the
	 * keys of getUpdateValues() and refilled in place. Both kinds end up in one list, which then
	 * gets currency handling and, when isBizRule2InTrade, internal-trade processing.
	 */
	private List<DynamicObject> prepareSaveData(EDSaveComInfo saveComInfo, String extendEntity, long[] ids) {
		Map<Long,Object[]> updateValues = saveComInfo.getUpdateValues();
		List<DynamicObject> extendDatas = new ArrayList<>(saveComInfo.getValue().size());
		String ownedOrg = ExtDataSaveService.getOwnedOrg(saveComInfo);
		//操作人
		long userID = RequestContext.getOrCreate().getCurrUserId();
		Date currentTime = TimeServiceHelper.now();
		for (int i = 0; i < saveComInfo.getValue().size(); i++) {
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject(extendEntity);
			data.set("id", ids[i]);
			// With a source string S and id 100, sid becomes "S_100".
			data.set("sid", saveComInfo.getSrcStr() + "_" + ids[i]);
			data.set("modelnumber", saveComInfo.getShowNumber());
			data.set("extendsgroup", saveComInfo.getExtGroup());
			data.set("datamodel", saveComInfo.getDatamodel());
			data.set("org", ownedOrg);
			data.set("modifierid", userID);
			data.set("modifydate", currentTime);

			// Row dimensions are written before fixed dimensions, so a fixed dimension that maps
			// to the same field overwrites the row's value.
			fillDimsData(data, saveComInfo, i);
			fillFixedDimensionData(data, saveComInfo);
			// A row whose column values are all null or empty strings is not kept, though its
			// pre-generated ID is still returned by saveData.
			boolean isfillColsSuccess = fillColsData(data, saveComInfo, i);
			if(isfillColsSuccess) {
				extendDatas.add(data);
			}
		}

		DynamicObject[] dys = BusinessDataServiceHelper.load(updateValues.keySet().toArray(), EntityMetadataCache.getDataEntityType(extendEntity));
		if(dys != null && dys.length > 0) {
			// Indexes the loaded rows by primary key so each update entry can find its stored row.
			Map<Long, DynamicObject> id2Dys = Arrays.stream(dys).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			for (Map.Entry<Long, Object[]> rowEntry : updateValues.entrySet()) {
				DynamicObject data = id2Dys.get(rowEntry.getKey());
				// Update keys with no stored row are skipped silently.
				if( data == null ) {
					continue;
				}
				data.set("modelnumber", saveComInfo.getShowNumber());
				data.set("extendsgroup", saveComInfo.getExtGroup());
				data.set("datamodel", saveComInfo.getDatamodel());
				data.set("org", ownedOrg);

				// 直抵数据保留原有sid，未带来源标识时加上前缀
				if(saveComInfo.isBizRule2InTrade() && data.get("sid") != null) {
					if (!data.getString("sid").contains(saveComInfo.getSrcStr())) {
						data.set("sid", saveComInfo.getSrcStr() + "_" + data.get("sid"));
					}
				} else {
					data.set("sid", saveComInfo.getSrcStr() + "_" + rowEntry.getKey());
				}

				data.set("modifierid", userID);
				data.set("modifydate", currentTime);
				// Only StbSaveComInfo updates rewrite the fixed dimensions and process. For other
				// types, the stored rows keep their existing fixed-dimension values.
				if(saveComInfo instanceof StbSaveComInfo) {
					fillFixedDimensionData( data, saveComInfo);
					String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
					data.set("process", ExtDataQueryService.getSwitchProcess(process));
				}

				// Update values use the same positional layout as new rows: columns first, then
				// dimensions.
				fillDimsData(data, saveComInfo, rowEntry.getValue());
				boolean isfillColsSuccess = fillColsData(data, saveComInfo, rowEntry.getValue());
				if(isfillColsSuccess) {
					extendDatas.add(data);
				}
			}
		}
		// Currency handling covers the new rows as well as the updated ones.
		handleCurrency(saveComInfo, extendDatas.toArray(new DynamicObject[0]));
		if (saveComInfo.isBizRule2InTrade()) {
			// 直抵：按内部交易规则处理数据
			extendDatas = IntrBizRuleHelper.processIntrData(extendDatas, saveComInfo.getModelId(), saveComInfo.getfixedDimension(), saveComInfo.getDatamodel(), saveComInfo.getPaperTemplateId());
		}
		return extendDatas;
	}

	/**
	 * 根据条件删除扩展数据
	 * @param saveComInfo 条件
	 * @return 删除数量
	 */
	public int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
		// Deletes every row that matches the fixed-dimension filter, then refreshes the
		// calculation status.
		String extendEntity = getExtendEntity(saveComInfo);
		QFilter qFilter = getDeleteFilterBySaveInfo(saveComInfo);
		int delete = delete(extendEntity, new QFilter[] {qFilter});
		updateCalculateStatus(saveComInfo);
		return delete;
	}

	/**
	 * 获取符合删除条件的扩展数据id
	 * @param saveComInfo EDSaveComInfo
	 * @return List<Long>
	 */
	public List<Long> getDeleteDataId(EDSaveComInfo saveComInfo) {
		// Uses the same filter as the filter-based delete but only reads IDs. It does not touch
		// the status, yet it still rewrites the process entry through getDeleteFilterBySaveInfo.
		String extendEntity = getExtendEntity(saveComInfo);
		QFilter qFilter = getDeleteFilterBySaveInfo(saveComInfo);
		DynamicObjectCollection dys = QueryServiceHelper.query(extendEntity, "id", new QFilter[]{qFilter});
		return dys.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
	}

	private QFilter getDeleteFilterBySaveInfo(EDSaveComInfo saveComInfo){
		String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
		// The owned org is computed before the process entry is rewritten below, so it sees the
		// original process value.
		String ownedOrg = ExtDataSaveService.getOwnedOrg(saveComInfo);
		QFilter qFilter = new QFilter("modelnumber", "=", saveComInfo.getShowNumber())
				.and("datamodel", "=", saveComInfo.getDatamodel())
				.and("org", "=", ownedOrg);
		// This writes the switched process back into the caller's fixed-dimension map. The change
		// persists after the call and is seen by later readers of that map.
		saveComInfo.getfixedDimension().put(DimTypesEnum.PROCESS.getNumber(), ExtDataQueryService.getSwitchProcess(process));
		saveComInfo.getfixedDimension().forEach((number, value) -> {
			// Entity is left out because the org condition already covers it. Dimensions that are
			// not system dimensions add no condition.
			if(!DimTypesEnum.ENTITY.getNumber().equals(number) && SysDimensionEnum.getEnumByNumber(number) != null) {
				qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), "=", value);
			}
		});
		return qFilter;
	}

	/**
	 * 根据记录id删除扩展数据
	 * @param pkIds 记录id
	 * @param saveComInfo 条件
	 * @return int
	 */
	public int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
		String extendEntity = getExtendEntity(saveComInfo);
		// Deletes purely by primary key. saveComInfo is used only to pick the table and to refresh
		// the calculation status.
		QFilter qFilter = new QFilter("id", "in", pkIds);
		int delete = delete(extendEntity, new QFilter[] {qFilter});
		updateCalculateStatus(saveComInfo);
		return delete;
	}

	/**
	 * 根据类型获取表名
	 * @param saveComInfo 组合信息
	 * @return String
	 */
	private String getExtendEntity(EDSaveComInfo saveComInfo){
		// Only the COMMON group type maps to bcm_extenddata. Any other value, including null, maps
		// to bcm_extenddata_bus.
		return ExtendDimGroupType.COMMON.getIndex().equals(saveComInfo.getGrouptype()) ? "bcm_extenddata" :"bcm_extenddata_bus";
	}

	/**
	 * 获取组织
	 * @param saveComInfo saveComInfo
	 * @return String
	 */
	public static String getOwnedOrg(EDSaveComInfo saveComInfo) {
		// Reads process and entity from the fixed dimensions. Internal-trade data returns the
		// entity unchanged, and so does any non-relation process. A relation process gets a parent
		// prefix unless the org already contains "_".
		String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
		String org = saveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber());

		if("Entity".equals(org)){
			// The literal member "Entity" is rejected before any other rule is applied.
			throw new EDSaveException("org is can not be Entity!");
		}
		// 直抵这边直接使用
		if(saveComInfo.isBizRule2InTrade()) {
			return org;
		}

		if(OrgRelaProcessMembPool.isRelaProcess(process)){
			// With parent "P1" and org "O2", the result is "P1_O2". If no parent is given on the
			// save info, the parent base number is looked up from the model's tree.
			if(!org.contains("_")){
				if(saveComInfo.getParentOrg() != null){
					return saveComInfo.getParentOrg() + "_" + org;
				}
				String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(saveComInfo.getModelNum(), org);
				return parentOrgBaseNumber + "_" + org;
			}
		}
		return org;
	}

	/**
	 * 填充固定维值
	 * @param data 扩展数据
	 * @param saveComInfo saveComInfo
	 */
	private void fillFixedDimensionData(DynamicObject data, EDSaveComInfo saveComInfo) {
		// Each fixed dimension is written by one of four rules. A user-defined dimension goes to
		// its field from getUserDefDim2Map, and Process is written in switched form. Entity is
		// skipped when isKeepEntity is set, and every other dimension is written under its system
		// sign.
		saveComInfo.getfixedDimension().forEach((number, value) -> {
			SysDimensionEnum signEnum = SysDimensionEnum.getEnumByNumber(number);
			if(signEnum == null && saveComInfo.getUserDefDim2Map().get(number) != null) {
				data.set(saveComInfo.getUserDefDim2Map().get(number), value);
			} else if (SysDimensionEnum.Process == signEnum){
				data.set(signEnum.getSign(), ExtDataQueryService.getSwitchProcess(value));
			} else if (SysDimensionEnum.Entity == signEnum && saveComInfo.isKeepEntity()) {
				// 保留原有组织，不覆盖
			} else {
				data.set(signEnum.getSign(), value);
			}
		});
	}

	/**
	 * 填充维度数据
	 * @param data 扩展数据
	 * @param saveComInfo saveComInfo
	 * @param valueIndex int
	 */
	private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
		// Resolves the row by index in getValue() and delegates to the array overload.
		Object[] values = saveComInfo.getValue().get(valueIndex);
		fillDimsData(data, saveComInfo, values);
	}

	private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
		// With no dimensions configured, nothing is written and the row keeps only its column and
		// fixed values.
		if (saveComInfo.getDims() == null || saveComInfo.getDims().length == 0) {
			return;
		}
		Map<String, String> fieldMapped = saveComInfo.getFieldMappedForDims(saveComInfo.getDims());
		// Dimension values follow the column values in each row. With 3 columns and 2 dimensions,
		// the dimensions read values[3] and values[4], in the mapping's iteration order.
		int i = saveComInfo.getCols().length;
		// A row holding no values past the columns leaves the dimension fields unset.
		if (i >= values.length) {
			return;
		}
		for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
			data.set(entity.getValue(), values[i++]);
		}
	}

	/**
	 * 数值列填充
	 * @param data 扩展数据
	 * @param saveComInfo saveComInfo
	 * @param valueIndex int
	 * @return boolean
	 */
	private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
		// Resolves the row by index in getValue() and delegates to the array overload.
		Object[] values = saveComInfo.getValue().get(valueIndex);
		return fillColsData(data, saveComInfo, values);
	}

	private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
		// 数值不全是空字符串或空值，才需要保存为一条数据
		boolean fillSuccess = Boolean.FALSE;
		// With no columns configured, the method returns false, so the caller drops the row.
		if (saveComInfo.getCols() == null || saveComInfo.getCols().length == 0) {
			return fillSuccess;
		}

		// Column values start at index 0 and are assigned in the mapping's iteration order.
		Map<String, String> fieldMapped = saveComInfo.getFieldMappedForCols(saveComInfo.getCols());
		int i = 0;
		for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
			Object value = values[i++];
			// dateext 字段不接受整数值
			if (entity.getValue().contains("dateext") && value instanceof Integer) {
				// A nulled dateext value also counts as empty in the check below.
				value=null;
			}
			// Values {"", null} leave the result false. Values {0, ""} make it true, because "0"
			// is not empty.
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				fillSuccess = Boolean.TRUE;
			}
			data.set(entity.getValue(), value);
		}
		return fillSuccess;
	}

	/**
	 * 保存收集好的数据
	 * @param extendEntity 单据
	 * @param extendDatas 数据
	 */
	private void save(String extendEntity, DynamicObject[] extendDatas) {
		// The entity type is taken from a fresh object of the target table, and all rows are
		// written in one call.
		try {
			BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas);
		} catch (Exception e) {
			String message = "Extend Data Save Error.";
			logger.error(message, e);
			// Any failure is rethrown as EDSaveException carrying the kernel messages joined by
			// newlines.
			throw new EDSaveException(new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))));
		}
	}

	/**
	 * Only columns whose extended member has the currency or default data type are passed on.
	 * Their field names are what ConvertUtil.handleCurrency receives for the model. An empty or
	 * null array returns at once.
	 */
	public static void handleCurrency(EDSaveComInfo saveComInfo, DynamicObject[] extendDatas) {
		if(extendDatas == null || extendDatas.length == 0){
			return;
		}
		Map<String, DynamicObject> dataAndTypes =
				ExtDimensionHelper.getExtMemberByNumbers(saveComInfo.getModelId(), saveComInfo.getExtGroup(), Arrays.asList(saveComInfo.getCols()));
		Set<String> cols = dataAndTypes.values().stream().filter(s -> DataTypeEnum.CURRENCY.getOIndex().equals(s.getString("datatype")) ||
				DataTypeEnum.DEFAULT.getOIndex().equals(s.getString("datatype")))
				.map(v -> v.getString("number")).collect(Collectors.toSet());
		Map<String, String> mappedCols = saveComInfo.getFieldMappedForCols(cols.toArray(new String[0]));
		String modelNum = saveComInfo.getModelNum();
		ConvertUtil.handleCurrency(modelNum, extendDatas, Sets.newHashSet(mappedCols.values()));
	}

	/**
	 * 删除扩展数据
	 * @param extendEntity 单据
	 * @param qFilters 条件
	 */
	private int delete(String extendEntity, QFilter[] qFilters) {
		try {
			return BusinessDataWriter.delete(extendEntity, qFilters);
		} catch (Exception e) {
			String message = "Extend Data Delete Error.";
			logger.error(message, e);
			// The underlying cause is logged, but the thrown exception carries only a fixed
			// message.
			throw new EDSaveException(new ErrorCode("", "Extend Data Delete Error."));
		}
	}

	/**
	 * delParms.p1 lists the IDs to delete. Update entries whose keys are in that list are appended
	 * to the command's value list, which changes the command itself, so they are built as new rows
	 * with fresh IDs.
	 */
	public void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
		String extendEntity = this.getExtendEntity(saveCommand);
		QFilter qFilter = new QFilter("id", "in", delParms.p1);
		Map<Long,Object[]> updateValues = saveCommand.getUpdateValues();
		for (Map.Entry<Long, Object[]> entry : updateValues.entrySet()) {
			if(delParms.p1.contains(entry.getKey())) {
				saveCommand.getValue().add(entry.getValue());
			}
		}
		// IDs are generated after the append, so their count includes the appended rows.
		long[] ids = GlobalIdUtil.genGlobalLongIds(saveCommand.getValue().size());
		List<DynamicObject> extendDatas = prepareSaveData(saveCommand, extendEntity, ids);

		//需要使用事务
		try (TXHandle th = TX.required()) {
			// The delete and save share one transaction, and markRollback on any failure keeps the
			// delete from committing without the save.
			try {
				BusinessDataWriter.delete(extendEntity, qFilter.toArray());
				BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas.toArray());
			} catch (Exception e) {
				th.markRollback();
				String message = "Extend Data delAndSave Error.";
				logger.error(message, e);
				throw new EDSaveException(new ErrorCode("", "Extend Data delAndSave Error."));
			}
		}
		// Runs only after the transaction closes without an exception, because a failure is
		// rethrown before this line.
		updateCalculateStatus(saveCommand);
	}

	/**
	 * Does nothing unless Entity, Scenario, Period, Year and Currency are all present in the fixed
	 * dimensions. Process is not required.
	 */
	private static void updateCalculateStatus(EDSaveComInfo saveCommand) {
		Map<String, String> map = saveCommand.getfixedDimension();
		Long modelId = saveCommand.getModelId();
		String modelNum = saveCommand.getModelNum();
		if (map.containsKey(SysDimensionEnum.Entity.getNumber()) && map.containsKey(SysDimensionEnum.Scenario.getNumber())
				&& map.containsKey(SysDimensionEnum.Period.getNumber()) && map.containsKey(SysDimensionEnum.Year.getNumber())
				&& map.containsKey(SysDimensionEnum.Currency.getNumber()) 
				) {
			IDNumberTreeNode scenarioNode =
					MemberReader.findScenaMemberByNum(modelNum, map.get(SysDimensionEnum.Scenario.getNumber()));
			IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, map.get(SysDimensionEnum.Year.getNumber()));
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum,
					map.get(SysDimensionEnum.Period.getNumber()));
			IDNumberTreeNode currencyNode =
					MemberReader.findCurrencyMemberByNum(modelNum, map.get(SysDimensionEnum.Currency.getNumber()));
			String entity = map.get(SysDimensionEnum.Entity.getNumber());
			// Entity "P1_O2" is reduced to "P1", the part before the first underscore, before the
			// status is updated.
			if(entity.contains("_"))
			{
				entity=entity.split("_")[0];				
			}
			MergeStatusService.getInstance().updateCalcStatusByCurrencyNum(modelId, scenarioNode.getId(),
					yearNode.getId(), periodNode.getId(), entity, currencyNode.getNumber());
		}
	}
}
