/*
 * Receives the rows staged in one upload batch's table, checks each row, and writes the accepted
 * amounts into the model's OLAP cube. receiveData counts the rows and builds the save command and
 * cell set from the master model's dimension config. It then streams the rows ordered by fid and
 * passes each to collectSaveData, which validates members and input rights, converts the amount
 * and adds the cell. Every row outcome is queued as {status, message, fid} in one shared list,
 * which batchUpdateStatus writes back as fstatus/fmessage whenever cells are flushed to the cube.
 * Finally the total count, failure count and receive status are set on the scheme bean.
 */
package kd.fi.bcm.business.erp.upload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 接收数据helper
 *
 */
public class BcmRepReceiveDataHelper {

	protected final static Log logger = LogFactory.getLog(BcmRepReceiveDataHelper.class);

	/**
	 * Status codes written to fstatus: '1' when a row's value was put into the cell set, '2' when
	 * the row was rejected with a message.
	 */
	public final static char STATUS_SUCCESS = '1';
	public final static char STATUS_FAIL = '2';

	/**
	 * The bean's id is the batch id that names the staging table. If that table is missing, the
	 * method only logs. If the table has no rows, it sets the total count to 0 and leaves the
	 * status unchanged. A failed query response is raised as KDBizException.
	 */
	public static void receiveData(McRecSchemeBean bean) {
		Long batchId = bean.getId();
		if (BcmErpUploadDataTableHelper.existTable(batchId)) {
			int allCount = getAllCount(batchId);
			if (allCount > 0) {
				String config = bean.getConfig();
				ErpUploadSchemeConfigBean configBean = ErpUploadSchemeConfigHelper.getConfigBean(config);
				ErpUploadModelDimensionInfoBean masterModelDimensionInfo = configBean.getMasterModelDimensionInfo();
				LinkedHashMap<String, String> tableFiledMap = masterModelDimensionInfo.getDimNumberToTableFiledNameMap();
				List<String> dimNumberList = masterModelDimensionInfo.getDimNumberList();
				Long modelId = masterModelDimensionInfo.getModelId();
				String modelNumber = masterModelDimensionInfo.getModelNumber();
				SaveCommandInfo info = new SaveCommandInfo();
				// The cube write uses the single money measure, and the ERP source measure tags
				// the saved data as coming from ERP.
				info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
				info.addDimensions(dimNumberList.toArray(new String[0]));
				OlapCommandUtil.addSourceMeasure(masterModelDimensionInfo.getModelNumber(), info, OlapSourceEnum.ERP);
				CellSet cellSets = new CellSet(dimNumberList.toArray(new String[0])
						, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
				// The data-type dimension list and the member-to-data-type map are built once per
				// call and reused for every row in convertValueByDataType.
				List<String> dataTypeDimList = getDimNumberList(modelId);
				Map<String, DataTypeEnum> dataTypeMap = getDataTypeMap(modelId, dataTypeDimList);
				BizDataModelResponse response = getDataSet(batchId, tableFiledMap);
				if (response.isSuccess()) {
					BizResultDataSet dataSet = (BizResultDataSet) response.getData();
					List<Object[]> updateStatus = new ArrayList<>(10);
					int count = 0;
					int saveCount = 0;
					while (dataSet.hasNext()) {
						count++;
						Row row = dataSet.next();
						collectSaveData(modelId, modelNumber, row, dimNumberList, dataTypeDimList, dataTypeMap, tableFiledMap, cellSets, updateStatus);

						// When the row counter reaches 2000, the cells collected so far are saved
						// and their statuses written. Then a fresh CellSet with the same dimension
						// order replaces the saved one.
						if (count == 2000) {
							saveCount += cellSets.getCount();
							OlapServiceHelper.saveData(info, cellSets, modelNumber, true, true);
							batchUpdateStatus(batchId, updateStatus);
							updateStatus.clear();
							cellSets = new CellSet(dimNumberList.toArray(new String[0])
									, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
						}
					}
					// The final flush is keyed on pending statuses, not cells. Every processed row
					// with an fid queues a status, so any leftover cells always have statuses to
					// go with them.
					if (!updateStatus.isEmpty()) {
						saveCount += cellSets.getCount();
						OlapServiceHelper.saveData(info, cellSets, modelNumber, true, true);
						batchUpdateStatus(batchId, updateStatus);
						updateStatus.clear();
					}
					// saveCount counts cells, not rows. For example, with 10 staged rows of which
					// 3 are rejected, saveCount is 7, so the status is PORTION_RECEIVE and the
					// fail count is 3.
					bean.setStatus(saveCount == allCount ? McRecSchemeStatusEnum.ALL_RECEIVE : McRecSchemeStatusEnum.PORTION_RECEIVE);
					bean.setTotalCount(allCount);
					bean.setFailCount(allCount - saveCount);
				} else {
					throw new KDBizException(response.getMessage());
				}
			} else {
				bean.setTotalCount(0);
			}
		} else {
			logger.info("batchId = " + batchId + ", tableName " + BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId) + " is not Exist.");
		}
	}

	/**
	 * Values are taken in dimNumberList order so the key lines up with the dimension order the
	 * CellSet was created with in receiveData.
	 */
	private static String[] buildMemberKey(Row row, List<String> dimNumberList, LinkedHashMap<String, String> tableFiledMap) {
		String[] key = new String[dimNumberList.size()];
		for (int i = 0; i < dimNumberList.size(); i++) {
			String fieldName = tableFiledMap.get(dimNumberList.get(i));
			key[i] = row.getString(fieldName);
		}
		return key;
	}

	/**
	 * A row reaches the cell set only if all its members exist and input is allowed. The member
	 * check runs first, and the status check is skipped for a row it rejects. As a result, each
	 * row with an fid queues exactly one status: a success here or a failure inside one of the
	 * checks.
	 */
	private static void collectSaveData(Long modelId, String modelNumber, Row row, List<String> dimNumberList,
										List<String> dataTypeDimList, Map<String, DataTypeEnum> dataTypeMap,
										LinkedHashMap<String, String> tableFiledMap, CellSet cellSets, List<Object[]> updateStatus) {
		// Keyed by dimension number, with values read from each dimension's mapped column, so the
		// checks below can look up "Entity", "Scenario" and the other dimensions by name.
		Map<String, String> memberValueMap = new HashMap<>(16);
		tableFiledMap.forEach((key, field) -> {
			memberValueMap.put(key, row.getString(field));
		});
		boolean isValid = checkMemberIsExist(modelNumber, memberValueMap, row, updateStatus);
		if (isValid) {
			boolean canInput = checkStatus(modelNumber, memberValueMap, row, updateStatus);
			if (canInput) {
				Object value = convertValueByDataType(modelId, modelNumber, dataTypeDimList, dataTypeMap, memberValueMap, row);

				cellSets.set(buildMemberKey(row, dimNumberList, tableFiledMap), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
				addUpdateStatus(updateStatus, row.getLong("fid"), STATUS_SUCCESS, "");
			}
		}
	}

	/**
	 * Stops at the first dimension whose member number is not found. It queues one failure naming
	 * that dimension and member, so later dimensions are not reported.
	 */
	private static boolean checkMemberIsExist(String modelNumber, Map<String, String> memberValueMap, Row row, List<Object[]> updateStatus) {
		boolean isValid = true;
		for (Map.Entry<String, String> entry : memberValueMap.entrySet()) {
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, entry.getKey(), entry.getValue());
			if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
				addUpdateStatus(updateStatus, row.getLong("fid"), STATUS_FAIL,
						String.format(ResManager.loadKDString("维度[%1$s]的成员[%2$s]不存在。", "BcmRepReceiveDataHelper_1", "fi-bcm-business", new Object[0]), entry.getKey(), entry
								.getValue()));
				isValid = false;
				break;
			}
		}
		return isValid;
	}

	/**
	 * Needs Entity, Scenario, Year, Period and Currency values in the row. An Entity value holding
	 * "_" is cut to the text before the first "_", so "A01_B02" is looked up as entity "A01". The
	 * verify service gets the entity, scenario, year and period ids plus the currency number.
	 */
	private static boolean checkStatus(String modelNumber, Map<String, String> memberValueMap, Row row, List<Object[]> updateStatus) {
		String orgNumber = memberValueMap.get("Entity");
		if (orgNumber.contains("_")) {
			orgNumber = orgNumber.split("_")[0];
		}
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, memberValueMap.get("Scenario"));
		IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, memberValueMap.get("Year"));
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, memberValueMap.get("Period"));
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, memberValueMap.get("Currency"));
		boolean canSave = OlapDataVerifyServiceHelper.verifyCanExecute(modelNumber, entityNode.getId(), sceneNode.getId(), yearNode.getId(), periodNode.getId(), currencyNode.getNumber());
		if (!canSave) {
			addUpdateStatus(updateStatus, row.getLong("fid"), STATUS_FAIL,
					ResManager.loadKDString("组织流程已提交或期间未开启，数据无法保存。", "BcmRepReceiveDataHelper_2", "fi-bcm-business", new Object[0]));
		}
		return canSave;
	}

	/**
	 * For DEFAULT, CURRENCY, UNCURRENCY and PROPORTION cells, a numeric fmoney becomes a
	 * BigDecimal rounded HALF_UP. For example, "12.345" at scale 2 gives 12.35. An empty or
	 * non-numeric amount becomes zero. Any other data type keeps the raw string, and an empty
	 * string becomes null.
	 */
	private static Object convertValueByDataType(Long modelId, String modelNumber, List<String> dataTypeDimList,
			Map<String, DataTypeEnum> dataTypeMap, Map<String, String> memberValueMap, Row row) {
		Object value;
		String fMoney = row.getString("fmoney");
		DataTypeEnum cellSetDataType = getCellSetDataType(dataTypeMap, memberValueMap, dataTypeDimList);
		if (DataTypeEnum.DEFAULT == cellSetDataType || DataTypeEnum.CURRENCY == cellSetDataType
				|| DataTypeEnum.UNCURRENCY == cellSetDataType || DataTypeEnum.PROPORTION == cellSetDataType) {
			if (!StringUtils.isEmpty(fMoney) && NumberUtils.isNumber(fMoney)) {
				BigDecimal bigDecimal = new BigDecimal(fMoney);
				String currencyNumber = memberValueMap.get("Currency");
				String scenarioNumber = memberValueMap.get("Scenario");
				String accountNumber = memberValueMap.get("Account");
				// A scale configured for the row's account takes precedence. Otherwise the scale
				// comes from the scenario and currency.
				Map<String, Integer> accountMap = CurrencyScaleHandler.getAccountScale(modelId);
				Integer accountScale = accountMap.get(accountNumber);
				int scale;
				if (accountScale == null) {
					scale = CurrencyScaleHandler.getCurrencyScale(scenarioNumber, currencyNumber, modelNumber);
				} else {
					scale = accountScale;
				}
				value = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
			} else {
				value = BigDecimal.ZERO;
			}
		} else {
			value = StringUtils.isEmpty(fMoney) ? null : fMoney;
		}
		return value;
	}

	/**
	 * Order matters here. The preset data-type dimensions come before the user-defined ones, and
	 * getCellSetDataType returns the first match in this order.
	 */
	private static List<String> getDimNumberList(Long modelId) {
		List<String> dimList = new ArrayList<>(10);
		Map<String, String> userDefineDims = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
		dimList.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
		dimList.addAll(userDefineDims.keySet());
		return dimList;
	}

	/**
	 * Merges each dimension's member data types into one map, which getCellSetDataType reads with
	 * keys of the form dimension + "_" + member. For an equal key, a later dimension's entry
	 * replaces an earlier one.
	 */
	private static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimList) {
		Map<String, DataTypeEnum> dataTypeMap = new HashMap<>(16);
		for (String dimNum: dimList) {
			Map<String, DataTypeEnum> dataType = MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
			dataTypeMap.putAll(dataType);
		}
		return dataTypeMap;
	}

	/**
	 * Walks dimList in order and returns the first data type found for the row's member in that
	 * dimension. When no dimension yields a data type, the cell is treated as CURRENCY, so its
	 * amount is scaled.
	 */
	private static DataTypeEnum getCellSetDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim,
			List<String> dimList) {
		for (String dimNum : dimList) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if (dataTypeEnum != null) {
				return dataTypeEnum;
			}
		}
		return DataTypeEnum.CURRENCY;
	}

	/**
	 * The array order status, message, id matches the placeholders fstatus, fmessage, fid in
	 * batchUpdateStatus. A null message is stored as a single space, and a null list or id queues
	 * nothing.
	 */
	private static void addUpdateStatus(List<Object[]> updateStatus, Long id, char status, String messageInfo) {
		if (updateStatus == null || id == null) {
			return;
		}
		updateStatus.add(new Object[] { status, messageInfo == null ? " " : messageInfo, id });
	}

	/**
	 * Selects fid and fmoney plus each mapped column once. Dimensions mapped to the same column
	 * therefore share one select, and buildMemberKey can still read it for each of them. Ordering
	 * by fid fixes the order in which rows are processed and flushed.
	 */
	private static BizDataModelResponse getDataSet(Long batchId, LinkedHashMap<String, String> tableFiledMap) {
		String tableName = BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId);
		BizTableRequest bizTableRequest = new BizTableRequest(tableName, "bcm", "bcm");
		bizTableRequest.setOrderBy("fid asc");
		List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(10);
		selectFields.add(new BizDataModelRequest.SelectField("fid", "fid"));
		selectFields.add(new BizDataModelRequest.SelectField("fmoney", "fmoney"));
		selectFields.addAll(tableFiledMap.values().stream().distinct().map(fieldNumber -> {
			BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
			selectField.setName(fieldNumber);
			selectField.setAlias(fieldNumber);
			return selectField;
		}).collect(Collectors.toList()));
		bizTableRequest.setSelects(selectFields);
		return BizModelQueryServiceHelper.queryStream(bizTableRequest);
	}

	/**
	 * Counts rows with a non-null fid. Returns 0 when the query yields no row. This total is what
	 * saveCount is compared against in receiveData.
	 */
	private static int getAllCount(Long batchId) {
		String tableName = BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId);
		String querySql = "select count(fid) from " + tableName;
		try(
				DataSet ds = DB.queryDataSet("QueryBcmReceiveAllCount", BCMConstant.DBROUTE, querySql)
		){
			if (ds == null || !ds.hasNext()) {
				return 0;
			} else {
				return ds.next().getInteger(0);
			}
		}
	}


	/**
	 * Does nothing for an empty list. Otherwise it runs one parameterised update per queued array
	 * against the batch's staging table.
	 */
	private static void batchUpdateStatus(Long batchId, List<Object[]> updateStatus) {
		if (updateStatus.isEmpty()) {
			return;
		}
		DB.executeBatch(BCMConstant.DBROUTE, "update " + BcmErpUploadDataTableHelper.genTableNameByBatchId(batchId)
				+ " set fstatus = ?, fmessage = ? where fid = ?", updateStatus);
	}
}
