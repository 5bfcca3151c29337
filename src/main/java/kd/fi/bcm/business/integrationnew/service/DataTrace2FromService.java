/*
 * Buffers data-trace records for report cells in memory, keyed by a search key built from each
 * cell's dimension members, and publishes them to a message queue in batches. saveCellDataTemp
 * resolves "$Cur" references in v_data formulas, builds the key, then either creates a record or
 * merges into the buffered one. When the summed record size reaches save_size, it flushes through
 * saveCellDataPremanent. Before publishing, records whose values are all zero move into a delete
 * set, and that set is sent once with the first batch. queryDataTraceFrom rebuilds the same key to
 * read stored rows back, and merges rows that share a key.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.SerializationUtils;

public class DataTrace2FromService {

	/**
	 * Maximum number of records handed to each publishing callback when the buffer is flushed.
	 */
	protected final static int dataLength = 1000;
	/**
	 * Flush threshold, compared with the summed getSize of buffered records rather than the number
	 * of keys. The constructor replaces the default when the model sets DataTraceSaveSize.
	 */
	protected int save_size = 10000;
	// 维度缓存顺序队列
	private static final LinkedList<String> preDimensionList = new LinkedList<>();

	/**
	 * Field names mapped to user dimensions, read in this order after the system dimensions when a
	 * key is built.
	 */
	private static final LinkedList<String> userDimensionList = new LinkedList<>();

	/**
	 * Buffered records keyed by search key. Each key holds one record, and merges update that
	 * record in place.
	 */
	protected Map<String, DataTraceInfo> dataFromMap = new HashMap<>();

	/**
	 * Search keys to delete downstream. It persists across flushes until it has been published
	 * once.
	 */
	protected Set<String> deleteDataFromSet = new HashSet<>();

	protected Long modelId = 0L;

	protected Long saveId;
	
	public void setSaveId(Long saveId) {
        this.saveId = saveId;
    }
	// 根据参数判断是否需要删除0值数据追踪
	protected boolean isDeleteDataTraceRecord = true;
	
	public static final String FROMTYPE_INNER = "fromType_inner";
	public static final String FROMTYPE_BUS = "fromType_bus";
	
	/**
	 * First element: every dimension number in the model. Second element: field-mapped name to
	 * dimension number. Both come from getDimensionPair.
	 */
	protected Pair<Set<String>, Map<String, String>> pair;
	
	static {
		preDimensionList.add(SysDimensionEnum.Entity.getNumber());
		preDimensionList.add(SysDimensionEnum.Account.getNumber());
		preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
		preDimensionList.add(SysDimensionEnum.Year.getNumber());
		preDimensionList.add(SysDimensionEnum.Period.getNumber());
		preDimensionList.add(SysDimensionEnum.Process.getNumber());
		preDimensionList.add(SysDimensionEnum.Currency.getNumber());
		preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
		preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
		preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
		preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
		preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
		preDimensionList.add(SysDimensionEnum.DataSort.getNumber());
		
		userDimensionList.add("dim1");
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");
	}

	protected static final Log log = LogFactory.getLog(DataTrace2FromService.class);

	/**
	 * Loads the model's dimensions once per instance. A non-numeric DataTraceSaveSize makes
	 * Integer.parseInt throw, so construction fails.
	 */
	public DataTrace2FromService(Long modelId, Long saveId) {
		this.modelId = modelId;
		this.saveId = saveId;
		pair = getDimensionPair(modelId);
		if (StringUtils.isNotEmpty(ConfigServiceHelper.getStringParam(modelId, "DataTraceSaveSize"))) {
			this.save_size = Integer.parseInt(ConfigServiceHelper.getStringParam(modelId, "DataTraceSaveSize"));
		}
		this.isDeleteDataTraceRecord = ConfigServiceHelper.getBoolParam(modelId, "isDeleteDataTraceRecord");
	}
	
	/**
	 * A type of 1 replaces any buffered record for the key, and 2 merges into it. Any other type
	 * stores nothing but still checks the threshold. The return value is always true.
	 */
	public boolean saveCellDataTemp(Map<String, String> dimension, DataTraceFrom dataFrom, int type) {
		if (pair == null) {
			pair = getDimensionPair(modelId);
		}
		dealDataFormFormula(dimension, dataFrom);
		// 1、生成索引
		Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
		DataTraceInfo dti = null;
		if (type == 1) {
			dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
		} else if (type == 2) {
			dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
		}
		if (dti != null) {
			dti.setSaveId(this.saveId);
			dataFromMap.put(searchKeyPair.p1, dti);
		}
		
		if (getDataTraceMapSize() >= save_size) {
			saveCellDataPremanent(FROMTYPE_INNER);
		}
		return true;
	}
	
	/**
	 * Runs only when the model parameter allows it. Any key still in the delete set is dropped
	 * from the buffer, so a record is never both published and deleted.
	 */
	private void deleteZeroDataTraceInfo() {
		if (!isDeleteDataTraceRecord) {
			return;
		}
		for (DataTraceInfo value : dataFromMap.values()) {
			if (value.isAllZero()) {
				deleteDataFromSet.add(value.getSearchKey());// 删除追踪时使用searchKey作为删除条件
			} else {
				// A key marked earlier but now carrying non-zero values is unmarked, so a later
				// refill cancels the pending delete.
				deleteDataFromSet.remove(value.getSearchKey());
			}
		}
		for (String searchKey : deleteDataFromSet) {
			dataFromMap.remove(searchKey); // mq消息体中与dataFromMap不再重复
		}
	}
	
	/**
	 * For every detail formula that starts with v_data (case-insensitive), it finds dimension
	 * nodes whose only F7 selection has scope 10 and number "$Cur". It replaces that selection
	 * with the cell's own member for that dimension, then writes the formula back. Nodes whose
	 * dimension is absent from the cell map keep "$Cur".
	 */
	protected void dealDataFormFormula(Map<String, String> dimension, DataTraceFrom dataFrom) {
		if (dataFrom != null && dataFrom.getDf() != null) {
			dataFrom.getDf().forEach(df -> {
				String formula = df.getD();
				if (StringUtils.isNotEmpty(formula) && formula.toLowerCase().startsWith("v_data")) {
					VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);

					for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
						if (columnVo instanceof VDataDimNodeVo) {
							if (((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null
									&& ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
								MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
								if (multiF7Result != null && multiF7Result.getScope() == 10 && "$Cur".equals(multiF7Result.getNumber())) {
									String dimNum = columnVo.getDimNum();
									if (dimension.containsKey(dimNum)) {
										multiF7Result.setNumber(dimension.get(dimNum));
										columnVo.setCondition(dimension.get(dimNum));
									}
								}
							}
						}
					}
					df.setD(formulaVo.toExcelFormula());
				}
			});
		}
	}
	
	/**
	 * Combines an incoming trace with the buffered one for the same key. Amounts are summed,
	 * formula text is joined with the operator, and detail items are appended with shifted
	 * sequence numbers.
	 */
	protected DataTraceInfo getMergeDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom){
		// 2、获取原追踪信息
		DataTraceInfo dti = dataFromMap.get(searchKeyPair.p1);
		// 2-1、追加数据进行公式加[]
		if (StringUtils.isNotEmpty(dataFrom.getD())) {
			// The bracketing happens before the null check, so a first-time entry created through
			// the merge path also stores its formula in brackets.
			dataFrom.setD("[" + dataFrom.getD() + "]");
		}
		if (dti == null){
			return getNewDataTraceInfo(searchKeyPair, dataFrom);
		}
		// 3、获取新旧值并合并两个计算结果
		DataTraceFrom dtf = dti.getDtf();
		String mOld = dtf.getM(); 
		String mNew = dataFrom.getM();
		try {
			BigDecimal bigMOld = new BigDecimal(0);
			if (mOld != null) {
				bigMOld = new BigDecimal(mOld);
			}
			// A null or zero incoming amount returns the existing record untouched, so its formula
			// and details are also not appended.
			if (mNew == null) {
				return dti;
			}
			BigDecimal bigMNew = new BigDecimal(mNew);
			if (new BigDecimal(0).compareTo(bigMNew) == 0) {
				return dti;
			}
			dtf.setM(bigMOld.add(bigMNew).toPlainString());
		} catch (NumberFormatException e) {
			// Reached when either amount is not numeric, for example an old value of "a" and a new
			// value of "5", which gives "a" + plus symbol + "5".
			dtf.setM(dtf.getM() + ComputeOprtEnum.PLUS.getSymbol() + dataFrom.getM());
		}
		
		// 4、进行元数据拼接
		String symbol = dataFrom.getSymbol();
		if (StringUtils.isEmpty(symbol)) {
			symbol = ComputeOprtEnum.PLUS.getSymbol();
		}
		if (StringUtils.isNotEmpty(dtf.getD()) && StringUtils.isNotEmpty(dataFrom.getD())) {
			dtf.setD(dtf.getD() + symbol + dataFrom.getD());
		}
		// 5、进行明细拼接
		List<DataTraceFromItem> df = dtf.getDf();
		// Shifts incoming sequences past the existing ones. With existing s values 1, 2 and 3 the
		// maximum is 3, so incoming 1 and 2 become 4 and 5.
		int maxSeq = getMaxSeq(df);
		
		for (DataTraceFromItem dataTraceFromItem : dataFrom.getDf()) {
			dataTraceFromItem.setS(dataTraceFromItem.getS() + maxSeq);
			df.add(dataTraceFromItem);
		}
		return dti;
	}
	
	/**
	 * Returns 0 for an empty list, so the first appended items keep their own numbers.
	 */
	private int getMaxSeq(List<DataTraceFromItem> df) {
		int maxSeq = 0;
		Integer curSeq;
		for (DataTraceFromItem dataTraceFromItem : df) {
			curSeq = dataTraceFromItem.getS();
			if (curSeq > maxSeq) {
				maxSeq = curSeq;
			}
		}
		return maxSeq;
	}
	
	/**
	 * Stamps model, key, year, period, time and current user. It stores a serialization deep copy
	 * of dataFrom, so later changes to the caller's object do not reach the buffer. The minus
	 * prefix is applied to the caller's object before the copy.
	 */
	protected DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom){
		DataTraceInfo dti = new DataTraceInfo();
		dti.setModelId(modelId);
		dti.setSearchKey(searchKeyPair.p1);
		dti.setYear(searchKeyPair.p2.p1);
		dti.setPeriod(searchKeyPair.p2.p2);
		dti.setUpdateDate(new Date());
		long userId = RequestContext.get().getCurrUserId();
		dti.setModifierId(userId);
		
		if (StringUtils.isNotEmpty(dataFrom.getD())) {
			String symbol = dataFrom.getSymbol();
			// 5、当取值汇总方式为减取时，在此处进行减号拼接操作
			if (ComputeOprtEnum.SUBTRACT.getSymbol().equals(symbol)) {
				dataFrom.setD(symbol + dataFrom.getD());
			}
		}
		// 6、复制原始追踪数据
		dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));
		return dti;
	}
    /**
     * System dimension values come first, then user dimension values. The joined string is
     * compressed to hashCode followed by MD5, and it is returned with the year and period picked
     * up while building.
     */
    protected Pair<String, Pair<String,String>> getSearchKey(Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
    	StringBuilder sb = new StringBuilder();
    	Pair<String, String> yearPeriod = getPreSb(sb, pair, dimension);
    	getUserSb(sb, pair, dimension);
    	// 索引值为 hashCode + md5(searchKey)
    	String searchKey = getSearchKeyByStr(sb.toString());
    	return Pair.onePair(searchKey, yearPeriod);
    }
    
    protected String getSearchKeyByStr(String searchKey){
    	// String.hashCode can be negative, so a key may begin with a minus sign.
    	return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }
	
	/**
	 * With FROMTYPE_INNER, it publishes only when the buffer is still at the threshold after zero
	 * records are removed. Any other type flushes unconditionally.
	 */
	public boolean saveCellDataPremanent(String fromType) {
		deleteZeroDataTraceInfo();
		// 缓存类型需判断缓存大小
		if (FROMTYPE_INNER.equals(fromType)) {
			// Zero records have already been moved to the delete set here, even when this returns
			// false without publishing.
			if (getDataTraceMapSize() < save_size) {
				return false;
			}
		}
		log.info("DataTrace2FromService saveCellData: " + this.modelId + " dataFromMapsize: " + dataFromMap.size()
			+ " deleteDataFromSetsize: " + deleteDataFromSet.size());
		
		// Without this branch, pending deletes would never be sent when no records remain, because
		// batchConsume would have nothing to iterate.
		if (dataFromMap.isEmpty() && !deleteDataFromSet.isEmpty()) {
			MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(new ArrayList<>()), JSON.toJSONString(deleteDataFromSet), saveId, modelId);
			deleteDataFromSet.clear();
		}
		// Each callback publishes one chunk. Clearing the set after the first publish means only
		// that message carries the deletions, and later chunks send an empty set.
		BatchProcessHelper.batchConsume(new ArrayList<>(dataFromMap.values()), dataLength, dataFromTempList -> {
			MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(dataFromTempList), JSON.toJSONString(deleteDataFromSet), saveId, modelId);
			deleteDataFromSet.clear(); // 重置，使得不重复删除
		});
		
		dataFromMap.clear();
		return true;
	}
	
	/**
	 * Rebuilds the search key from the cell's dimensions and filters stored rows by model, key,
	 * year and period. It returns null when nothing matches.
	 */
	public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
		if (pair == null) {
			pair = getDimensionPair(modelId);
		}
		// 1、生成索引
		Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
		QFBuilder builder = new QFBuilder("model", "=", modelId);
		builder.add("searchkey", "=", searchKeyPair.p1);
		builder.add("yearnumber", "=", dimension.get("Year"));
		builder.add("periodnumber", "=", dimension.get("Period"));
		log.info("DataTrace2FromService query dimension: {} filter: {}", dimension, builder);
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom", builder.toArray());
		
		if (data != null && !data.isEmpty()) {
			// 2、返回datatracefrom（合并所有值）
			return collectDataTraceFrom(data);
		} else {
			// 3、若过程为IRpt或EIRpt则互换过程后再查询
			String process = dimension.get("Process");
			// This swap writes into the caller's map, so the Process entry stays changed after the
			// method returns.
			if ("IRpt".equals(process)) {
				dimension.put("Process", "EIRpt");
			} else if ("EIRpt".equals(process)) {
				dimension.put("Process", "IRpt");
			} else {
				return null;
			}
			
			searchKeyPair = getSearchKey(pair, dimension);
			// The retry filters only on model and search key, without the year and period
			// conditions of the first query.
			builder = new QFBuilder("model", "=", modelId);
			builder.add("searchkey", "=", searchKeyPair.p1);
			log.info("DataTrace2FromService query dimension: {} filter: {}", dimension, builder);
			data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom", builder.toArray());
			if (data != null && !data.isEmpty()) {
				// 4、返回datatracefrom（合并所有值）
				return collectDataTraceFrom(data);
			}
		}
		return null;
	}
	
	/**
	 * Uses the first row as the base, then adds later amounts into it, joining them as text when
	 * any amount is not numeric. Returns null for an empty collection.
	 */
	private DataTraceFrom collectDataTraceFrom(DynamicObjectCollection data) {
		DataTraceFrom result = null;
		DataTraceFrom temp;
		for (DynamicObject d : data) {
			temp = JacksonUtils.fromJson(d.getString("datafrom"), DataTraceFrom.class);
			if (result == null) {
				result = temp;
			} else {
				String mOld = result.getM(); 
				String mNew = temp.getM();
				try {
					BigDecimal bigMOld = mOld == null ? BigDecimal.ZERO : new BigDecimal(mOld);
					if (mNew != null) {
						BigDecimal bigMNew = new BigDecimal(mNew);
						result.setM(bigMOld.add(bigMNew).toPlainString());
					}
				} catch (NumberFormatException e) {
					result.setM(result.getM() + ComputeOprtEnum.PLUS.getSymbol() + temp.getM());
				}
				List<DataTraceFromItem> df = result.getDf();
				// Unlike getMergeDataTraceInfo, sequence numbers are not shifted, so items from
				// different rows may repeat s values.
				df.addAll(temp.getDf());
			}
		}
		return result;
	}
	/**
	 * For each field name, it looks up the model dimension mapped to it and skips fields with no
	 * mapping. It throws if the cell map lacks a value for that dimension.
	 */
	protected void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension){
		String dim = null;
        String number = null;
		for (int i = 0; i < userDimensionList.size(); i++) {
			dim = userDimensionList.get(i);
			number = pair.p2.get(dim);
			if (null == number) {
                continue;
            }
			if (pair.p1.contains(number) && !dimension.containsKey(number)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("维度%s缺失参数。",
                                "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
            }
            // 过滤零布局占位维度，不参与索引拼接
            if ("dim1".equals(dim) && "c1None".equals(number)) {
                continue;
            }
			sb.append(dimension.get(number));
		}
	}
    
    /**
     * Walks the 13 system dimensions in fixed order. It throws when a model dimension is missing
     * from the cell map, and a dimension outside the model that is also absent adds the text
     * "null". The Year and Period values are returned for the record and query filters.
     */
    protected Pair<String, String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
		String number = null;
		String year = null;
		String period = null;
		for (int i = 0; i < preDimensionList.size(); i++) {
			number = preDimensionList.get(i);
			if (pair.p1.contains(number) && !dimension.containsKey(number)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("维度%s缺失参数。",
                                "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
            }
			sb.append(dimension.get(number));
			if (SysDimensionEnum.Year.getNumber().equals(number)) {
				year = dimension.get(number);
			}
			if (SysDimensionEnum.Period.getNumber().equals(number)) {
				period = dimension.get(number);
			}
		}
		return Pair.onePair(year, period);
	}
	
	/**
	 * Reads the model's dimensions from cache. If two dimensions share a fieldmapped value, the
	 * one iterated later overwrites the earlier one in the map.
	 */
	private Pair<Set<String>, Map<String, String>> getDimensionPair(long modelId){
		QFilter qf = new QFilter("model", "=", modelId); 
        Map<Object, DynamicObject> dimension = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,fieldmapped", new QFilter[]{qf});
        String number = null;
		String dim = null;
		Set<String> numberSet = new HashSet<>(dimension.size());
		Map<String, String> dimMap = new HashMap<>(dimension.size());
		for (Map.Entry<Object, DynamicObject> entry : dimension.entrySet()) {
			number = entry.getValue().getString("number");
			numberSet.add(number);
			dim = entry.getValue().getString("fieldmapped");
			dimMap.put(dim, number);
		}
		return Pair.onePair(numberSet, dimMap);
	}
	
	/**
	 * 获取缓存中追踪数据的总大小
	 */
	public int getDataTraceMapSize() {
		// Adds up each record's getSize, so one key can count for more than one toward save_size.
		int sum = 0;
		for (DataTraceInfo value : dataFromMap.values()) {
			sum += value.getSize();
		}
		return sum;
	}
}
