/*
 * Writes integration results into the OLAP cube: each mapped row and its values become one member
 * per model dimension, are summed per cell, checked against locks and saved under the money
 * measure. doOutput drives the flow: getAllDims fixes the dimension order, preHandle stores
 * per-row default positions and intercompany parents in the context, then generateOlapData runs
 * commonHandleData, backHandleData, handleMyCompany and defaultHandleData for each row. Cell keys
 * are member numbers joined with "&" in allDims order, and dataTraceMap uses the same key shape to
 * carry trace sources to the saved cells. After a save, business rules of the context's templates
 * run and cached context parameters are cleared.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Shares state with the rest of the run through context custom parameters named by the constants
 * below; getAllDims and preHandle write them, and doOutput clears five of them at the end.
 */
public class OlapOutput extends AbstractOutput{

	/**
	 * Keys of context custom parameters: all_dims caches the dimension order, all_dims_idnumber
	 * its number-to-id map, and default_number the default positions per row.
	 */
	private static final String all_dims = "all_dims";
	private static final String default_number = "default_number";
	private static final String back_number = "back_number";
	private static final String all_dims_idnumber = "all_dims_idnumber";
	private static final String single_Dim_Mapping = "singleDimMapping";
	private static final String  InterCompany = "InterCompany";
	
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapOutput.class);
	
	/**
	 * Joined cell key to the trace sources of the values summed into that cell; filled by
	 * defaultHandleData and read in doOutput when a cell passes the lock check.
	 */
	private Map<String,List<DataTraceFrom>> dataTraceMap = new HashMap<>(16);
	/**
	 * Passed to IntegrationUtil.getDefValue when default members are chosen; set once in the
	 * constructor.
	 */
	private boolean IS_SINGLGESCENE = false;
	
	/**
	 * Works out the single-scene flag once from the context and three accounting product numbers.
	 */
	public  OlapOutput(IIntegrateContext ctx) {
		super(ctx);
		IS_SINGLGESCENE = IntegrationUtil.intSingleScene(ctx, IntegrateProductEnum.NGACC_CProduct.getNumber(),
                IntegrateProductEnum.NGACCProduct.getNumber(), IntegrateProductEnum.XKACCProduct.getNumber());
	}

	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
	}


	@Override
	protected void doOutput() {
		Map<MappedRow, ValueList> resultSet = _ctx.getResult();
		try {
			// Logs the whole result as JSON; a failed conversion is rethrown as a system error,
			// which stops the output before anything is saved.
			log.info(String.format("DebugInfo - saveResult:\n%s", JSONUtils.toString(resultSet)));
		} catch (Exception e) { // json
			throw new KDException(BosErrorCode.systemError, e);
		}
		// Every cell is saved under this single money measure, which is also the only measure
		// column of the CellSet.
		final String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
        OlapCommandUtil.addSourceMeasure(_ctx.getModel().p2, info, OlapSourceEnum.I1);
		// dimLocation turns a dimension number into its index in allDims, which is also its index
		// in every member list and in the joined key; e.g. with allDims [Entity, Account, Year],
		// Account maps to 1.
		String[] allDims = getAllDims();
		Map<String, Integer> dimLocation = new HashMap<>(allDims.length);
		for (int i = 0; i < allDims.length; i++) {
			dimLocation.put(allDims[i], i);
		}
		Map<Object, DimMappedRelation.DimAndDefValRela> targetDefaultValsMap = _ctx.getTargetDefaultValsMap();
		// Re-keys the default relations by target dimension number for defaultHandleData;
		// Collectors.toMap throws IllegalStateException if two relations share a number.
		Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap = 
				targetDefaultValsMap.values().stream().collect(Collectors.toMap(v->v.getDimItem().getNumber(), v->v));
		// A null result saves nothing and leaves the context parameters in place.
		if (resultSet != null) {
			preHandle(resultSet, allDims);
			Map<String, Object> olapSaveData = generateOlapData(allDims, tarNumbDefaultValueMap,
                    resultSet, dimLocation);
			info.setDimensions(allDims);
            CellSet cellSets = new CellSet(allDims, new String[]{measure});
            // Holder for a flag the lambda below can set, since local variables used in a lambda
            // must be effectively final.
            Recorder<Boolean> existData = new Recorder<>(false);
			olapSaveData.forEach((k, v) -> {
			    // Splits the key back into one member per dimension, in allDims order, to build
			    // the number-to-member map that trace saving needs.
			    String[] members = k.split("&");
			    Map<String,String> dimNumberNumMap=new HashMap<>(16);
                for (int i = 0; i < allDims.length; i++) {
                    dimNumberNumMap.put(allDims[i], members[i]);
                }
			    String lockDim = (String)_ctx.getCustomParam("lockDim");
                Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(_ctx);
				// Cells whose members fall under a lock are left out of both the CellSet and the
				// trace records.
				boolean islock =IntegrationUtil.checkLock(info, Arrays.asList(allDims), members, lockDim, warnRpt,
                        _ctx.getModel().p1,_ctx.getScene().p2, _ctx.getOrg().p2, 
                        _ctx.getFy().p2, _ctx.getPeriod().p2, _ctx.getCurrency().p2);
                if (!islock){
                    cellSets.set(members, measure, v);
                    existData.setRecord(true);
                    if (isOpenTrace) {
                        List<DataTraceFrom> dataTraceFroms = dataTraceMap.get(k);
                        if (dataTraceFroms!=null){
                            dataTraceFroms.forEach(d->dtfs.saveCellDataTemp(dimNumberNumMap,  d, 2));
                        }
                    }
                }


			});
			int  insertOlapCount = 0;
			// Saving, business rules and permanent trace storage run only when at least one cell
			// passed the lock check; otherwise InsertOlapCount stays 0.
			if (existData.getRecord()){
                insertOlapCount = cellSets.getCount();
                OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2);
                //业务规则
                executeBizRule();
                //机制追溯
                if (isOpenTrace) {
                    dtfs.saveCellDataPremanent("fromType_bus");
                }
            }
			// Clears cached parameters so the next run queries the dimensions and works out
			// default positions again.
			_ctx.putCustomParam(all_dims,null);
			_ctx.putCustomParam(default_number,null);
			_ctx.putCustomParam(back_number,null);
			_ctx.putCustomParam(all_dims_idnumber,null);
			_ctx.putCustomParam(single_Dim_Mapping,null);
			try {
				log.info(String.format("DebugInfo - cellSets:\n%s", cellSets.toString()));
				_ctx.putCustomParam("InsertOlapCount", insertOlapCount);
			} catch (Exception e) {
				throw new KDException(BosErrorCode.systemError, e);
			}
			//存在映射错误信息时，采集完成后提示
			if(StringUtils.isNotEmpty ((CharSequence)_ctx.getCustomParam ("mappingErrMsg")))
			{
				_ctx.putCustomParam ("complete", "complete");
				throw new KDBizException (String.format (ResManager.loadKDString ("采集完成，存在错误信息：%s。", "OlapOutput_1", "fi-bcm-business", new Object[0]), _ctx.getCustomParam ("mappingErrMsg")));
			}
		}
	}

    /**
     * Runs the business rules of the context's template versions against the entity, year, period,
     * currency and scene of this run, with the process dimension fixed to IRpt; does nothing when
     * there are no template ids.
     */
    protected void executeBizRule() {
        Set<Long> templateIds = _ctx.getAllVersionTemplateIds();
        if (templateIds != null && templateIds.size()>0) {
            // The scene pair comes from the custom parameter "scene", not from _ctx.getScene()
            // used by the lock check.
            Pair<Long,String> scence =(Pair<Long, String>) _ctx.getCustomParam("scene");
            BizRuleExecParam p = new BizRuleExecParam(_ctx.getModel().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM,
                    (Long)_ctx.getOrg().p1, _ctx.getOrg().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, (Long)_ctx.getFy().p1, _ctx.getFy().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM,(Long)_ctx.getPeriod().p1, _ctx.getPeriod().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long)_ctx.getCurrency().p1, _ctx.getCurrency().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, (Long)scence.p1, scence.p2);
            // The IRpt member id is looked up by number in the model's process dimension.
            p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                    MemberReader.findMemberByNumber(_ctx.getModel().p2,
                            PresetConstant.PROCESS_DIM, "IRpt").getId(), "IRpt");
            BizRuleExecStarter.execBizRule(BizRuleExecStarter.getRuleByTmp(new ArrayList<>(templateIds)),p, true, false);
        }
    }

    /**
     * Turns every mapped row into joined cell keys with summed values. Values from different rows
     * that reach the same key are added, e.g. two rows both yielding "E1&A1&Y1" with 10 and 5 give
     * one entry of 15.
     */
    private Map<String, Object> generateOlapData(String[] allDims,
			Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, Map<MappedRow, ValueList> resultSet,
			Map<String, Integer> dimLocation) {
		ArrayListMultimap<String, BigDecimal> finalResult = ArrayListMultimap.create();

		resultSet.forEach((k, v) -> {

			// result holds the members this row fixes for all its values; positions left null are
			// filled later by follow values or defaults.
			String[] result = new String[allDims.length];
			// 第一次
			commonHandleData(allDims, k, result);
			// 第二次
			Map<List<String>,List<DataTraceFrom>> dataTraceTemp = new HashMap<>();
			Map<List<String>, Object> tempMap = backHandleData(k, v, result, dimLocation, dataTraceTemp);
			// 第三次
			handleMyCompany(k, tempMap, dimLocation);
			// 第四次
			defaultHandleData(k, tarNumbDefaultValueMap, finalResult, tempMap, dataTraceTemp);

		});

		Map<String, Object> _finalResult = new HashMap<>(16);
		// 累加值
		finalResult.asMap().forEach((k, v) -> {
			// Sums every value collected under a key, starting from zero.
			_finalResult.put(k, v.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
		});
		return _finalResult;
	}

	/**
	 * When the row maps a MyCompany target to the member MyCompany, puts the organisation number
	 * at that position of each tempMap key, changing the key lists in place.
	 */
	private Map<String[], Object> handleMyCompany(MappedRow k, Map<List<String>, Object> tempMap,
			Map<String, Integer> dimLocation) {
		MappedTargetItem mappedTargetItem = k.getTargMapped().get("MyCompany");
		Map<String[], Object> result = new HashMap<>(tempMap.size());//目前这段代码不起作用
		if (mappedTargetItem != null && "MyCompany".equals(mappedTargetItem.getNumber())) {
			tempMap.forEach((tk, tv) -> {
				tk.set(dimLocation.get("MyCompany"), _ctx.getOrg().p2);
			});

		}
		return result;
	}

	private void defaultHandleData(MappedRow k, Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap,
			ArrayListMultimap<String, BigDecimal> finalResult, Map<List<String>, Object> tempMap,
            Map<List<String>,List<DataTraceFrom>> dataTraceTemp) {
		// Each tempMap entry is one member list with its summed value; the row's default positions
		// are filled here, and one entry can expand into several keys.
		tempMap.forEach((tk, tv) -> {
			// Maps a position in allDims to a dimension number that gets no value of this row from
			// the context, the mapping or a follow value. It must be set by preHandle before this
			// runs.
			Map<Integer, String> defaultNumber = ((Map<MappedRow, Map<Integer, String>>) _ctx.getCustomParam(default_number)).get(k);
            List<List<String>> lResult = new ArrayList<>(10);
			lResult.add(tk);
			defaultNumber.forEach((dk, dv) -> {
				DimMappedRelation.DimAndDefValRela dimAndDefValRela = tarNumbDefaultValueMap.get(dv);;
				
				// A dimension left without a member and without a configured default stops the
				// whole output with an error naming that dimension.
				if (dimAndDefValRela == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("维度不存在缺省值： %s。", "OlapOutput_0", "fi-bcm-business", new Object[0]), dv));
				}
                List<List<String>> temp = new ArrayList<>(10);
				List<MappedDefaultVal> defVals = dimAndDefValRela.getDefVals();
				// The defaults actually used come from IntegrationUtil.getDefValue, given the
				// configured ones, the dimension number, the single-scene flag and the context.
				defVals = IntegrationUtil.getDefValue(defVals, dv, IS_SINGLGESCENE,_ctx);
				
				// With one default, every list is set in place, including tk itself and the trace
				// keys, so traces still match tk; return only ends this position's lambda and the
				// next position follows.
				if (defVals.size()==1) {
					//如果只有一个补充值，则直接使用，不做额外处理
					for (List<String> tr : lResult) {
						tr.set(dk, defVals.get(0).getNumber());
					}
					for (Map.Entry<List<String>, List<DataTraceFrom>> entry : dataTraceTemp.entrySet()) {
						entry.getKey().set(dk, defVals.get(0).getNumber());
					}
					return;
				}
				// With several defaults, each current list is copied once per default, a cartesian
				// product: one list and a dimension with two defaults give two lists, a further
				// dimension with three gives six. An empty default list leaves lResult empty, so
				// the entry is dropped.
				for (MappedDefaultVal defVal : defVals) {
					lResult.forEach(tr -> {
						List<String> copyOf = Arrays.asList(tr.toArray(new String[]{}));
						copyOf.set(dk, defVal.getNumber());
						temp.add(copyOf);
					});
				}
				lResult.clear();
				lResult.addAll(temp);
			});
			// Trace sources are taken once per entry and attached to every key it expands into.
			List<DataTraceFrom> list = null;
			if (isOpenTrace) {
				list = getDataTraceListFromTemp(dataTraceTemp,tk);
			}
			for (List<String> lv : lResult) {
				// Builds the key in allDims order; the key may already hold values from other
				// entries, which the multimap keeps for summing.
				String key = String.join("&", lv);
				finalResult.put(key, (BigDecimal) tv);
				if (isOpenTrace&&list!=null){
					if (!dataTraceMap.containsKey(key)) {
						dataTraceMap.computeIfAbsent(key, l -> new ArrayList<>());
					}
					List<DataTraceFrom> dataTraces = dataTraceMap.get(key);
					dataTraces.addAll(list);
				}

			}
		});

	}

    /**
     * Compares every key with equals instead of calling get, because keys are changed in place
     * after insertion and their hash positions no longer match their content; returns null when
     * nothing matches.
     */
    private List<DataTraceFrom> getDataTraceListFromTemp(Map<List<String>, List<DataTraceFrom>> dataTraceTemp, List<String> tk) {
		for (Map.Entry<List<String>, List<DataTraceFrom>> entry : dataTraceTemp.entrySet()) {
			if( entry.getKey().equals(tk)){
				return entry.getValue();
			}
		}
        return null;
    }

    /**
     * Builds one member list per value item from the row's fixed members and sums items ending
     * with the same list. Follow-value source dimensions take the target member mapped from the
     * item's source member, and a missing mapping skips the item. Item properties named after a
     * target dimension then override that position, and so does the currency property when
     * multiCurrency is set.
     */
    private Map<List<String>, Object> backHandleData(MappedRow k, ValueList v, String[] result,
                                                     Map<String, Integer> dimLocation, Map<List<String>,List<DataTraceFrom>> dataTraceTemp) {
		Map<List<String>, Object> tempMap = new HashMap<>(16);
		
		v.getValueList().forEach(vItem -> {
            // Arrays.asList is backed by a copy of the result array, so the sets below stay within
            // this value item. The key is still copied into a separate list before it goes into
            // tempMap.
            List<String> copyOf = Arrays.asList(result.clone());
			// Single-element array so the lambda can clear the flag; once false, later
			// follow-value dimensions are not looked at and the item is not stored.
			boolean[] flag = { true };
			k.srcMappediterator().forEachRemaining(srcDimEntry -> {
				MappedSourceItem srcDimItemp = srcDimEntry.getValue();
				if (flag[0]&&srcDimItemp.isFollowValue()) {
					DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(srcDimItemp.getMappedDim());
					if (singleDimRelationPair != null) {
						DimMappedRelation.DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
						String dimNumber = targetDimItem.getDimItem().getNumber();
						String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), vItem.getMembByMappedDimItem(srcDimItemp.getMappedDim()));
						if (backNumber==null){
							flag[0] = false;//没有对应的目标成员，跳过该值
						}else{
							MappedTargetItem mappedTargetItem = k.getTargMapped().get(dimNumber);
							//目标为ICEntity、ICOEntity时，映射成员的上级须与目标成员一致
							if (mappedTargetItem!=null && ("ICEntity".equals(mappedTargetItem.getNumber())||"ICOEntity".equals(mappedTargetItem.getNumber()))){
								// For ICEntity or ICOEntity targets the mapped member is kept only
								// if its parent, from the map preHandle stored, equals the target
								// number; without that map the member is taken as is.
								Map<String,String> numberParentMapping = (Map<String, String>)_ctx.getCustomParam("InterCompany");
								if (numberParentMapping != null ){
									flag[0] = numberParentMapping.get(backNumber).equals(mappedTargetItem.getNumber());
								}
							}
							copyOf.set(dimLocation.get(dimNumber), backNumber);
						}
					}
				}
			});
			// Values carried by the item itself are set after the fixed and follow-value members,
			// so they win for the same dimension.
			k.targMappediterator().forEachRemaining(e -> {
				MappedTargetItem tarDimItemp = e.getValue();
				String dimNumber = tarDimItemp.getMappedDim().getNumber();
				if (vItem.getProperty(dimNumber) != null) {
					copyOf.set(dimLocation.get(dimNumber), vItem.getProperty(dimNumber));
				}
			});
			if ( multiCurrency && vItem.getProperty("Currency") != null) 
			{
				copyOf.set(dimLocation.get("Currency"), vItem.getProperty("Currency")); // 处理新增币种维度
			}
			// Copies into a growable ArrayList; list equality is by elements, so items ending with
			// the same members merge below.
			List<String> newList = new ArrayList<>(10);
			CollectionUtils.addAll(newList, new Object[copyOf.size()]);
			Collections.copy(newList,copyOf);
					
			if (flag[0]) {
				// Adds to a value already stored for an equal list, e.g. 3 and 4 under the same
				// members give 7.
				if (tempMap.get(newList) != null) {
					tempMap.put(newList, ((BigDecimal) tempMap.get(newList)).add((BigDecimal) vItem.getValue()));
				} else {
					tempMap.put(newList, vItem.getValue());
				}
				// Trace sources are kept under the same list object as the value, so later
				// in-place changes by defaultHandleData apply to both.
				if (isOpenTrace&&vItem.getDataTraceFrom()!=null) {
					dataTraceTemp.computeIfAbsent(newList, l -> new ArrayList<>());
					List<DataTraceFrom> dataTraceFromList = dataTraceTemp.get(newList);
					dataTraceFromList.add(vItem.getDataTraceFrom());
				}
			}

		});
		return tempMap;
	}

	/**
	 * Fills the members that hold for all values of a row: entity, currency, period and year come
	 * from the context, other dimensions take the row's fixed target member if it has one, and the
	 * rest stay null.
	 */
	private void commonHandleData(String[] allDims, MappedRow k, String[] result) {
		Map<String, MappedTargetItem> targMapped = k.getTargMapped();
		for (int i = 0; i < allDims.length; i++) {
			String dim = allDims[i];
			if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
				result[i] = _ctx.getOrg().p2;
			} else if (SysDimensionEnum.Currency.getNumber().equals(dim) ) {
				result[i] = _ctx.getCurrency().p2;
			} else if (SysDimensionEnum.Period.getNumber().equals(dim)) {
				result[i] = _ctx.getPeriod().p2;
			} else if (SysDimensionEnum.Year.getNumber().equals(dim)) {
				result[i] = _ctx.getFy().p2;
			} else {
				// 直接取目标端的值
				MappedTargetItem mappedTargetItem = targMapped.get(dim);
				if (mappedTargetItem != null) {
					result[i] = mappedTargetItem.getNumber();
				}
			}
		}
	}

	/**
	 * For each row, records the allDims positions that nothing else fills, so defaultHandleData
	 * knows where defaults go, and collects intercompany members whose parents backHandleData
	 * checks. Both results are stored in the context.
	 */
	private void preHandle(Map<MappedRow, ValueList> resultSet, String[] allDims) {
		Map<MappedRow, Map<Integer, String>> defaultNumbers = new HashMap<>(16);
		Table<String,String,String> interCompany = HashBasedTable.create();
		resultSet.forEach((k, v) -> {
			ArrayListMultimap<MappedDimItem, String> targetDim = ArrayListMultimap.create();
			Map<Integer, String> defaultNumber = defaultNumbers.computeIfAbsent(k, row -> new HashMap<>(16));
			Map<String, MappedTargetItem> targMapped = k.getTargMapped();
			v.getValueList().forEach(vl -> {
				k.srcMappediterator().forEachRemaining(ks -> {
					MappedDimItem mappedDimTemp = ks.getValue().getMappedDim();
					String membByMappedDimItem = vl.getMembByMappedDimItem(mappedDimTemp);
					if(ks.getValue().isFollowValue()){
						// Follow-value source dimensions count as covered when their number
						// matches a dimension in allDims, ignoring case.
						targetDim.put(mappedDimTemp, membByMappedDimItem);
						DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(mappedDimTemp);
						if (singleDimRelationPair!=null){
							DimMappedRelation.DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
							String dimNumber = targetDimItem.getDimItem().getNumber();
							// For an InternalCompany target mapped to ICEntity or ICOEntity, the
							// table keeps target number, source member and mapped member, so the
							// mapped members can be queried in one batch.
							if ("InternalCompany".equals(dimNumber)){
								MappedTargetItem mappedTargetItem = targMapped.get(dimNumber);
								String targetNumber = mappedTargetItem.getNumber();
								if ("ICEntity".equals(targetNumber)
										|| "ICOEntity".equals(targetNumber)){
									String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), membByMappedDimItem);
									if (backNumber!=null) {
										interCompany.put(targetNumber, membByMappedDimItem, backNumber);
									}
								}
							}
						}
					}
				});
				// The default positions of each row are worked out once, from its first value item
				// that leaves any dimension uncovered.
				if (defaultNumber.size() <= 0) {
					for (int i = 0; i < allDims.length; i++) {
						String dim = allDims[i];
						boolean isContains = SysDimensionEnum.Entity.getNumber().equals(dim)
								|| SysDimensionEnum.Currency.getNumber().equals(dim)//新增币币维度 
								|| SysDimensionEnum.Period.getNumber().equals(dim) || SysDimensionEnum.Year.getNumber().equals(dim)
								|| targMapped.get(dim) != null
								|| targetDim.keySet().stream().anyMatch(targDim -> dim.equalsIgnoreCase(targDim.getNumber()));
						if (!isContains) {
							String defaultDim = defaultNumber.get(i);
							if (defaultDim == null) {
								defaultNumber.put(i, dim);
							}
						}
					}
				}
			});
		});
		
		Collection<String> companys = interCompany.values();
		// The parent lookup runs only when some intercompany member was mapped; otherwise no new
		// parent map is stored.
		if (companys != null&&companys.size()>0) {
			DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.output.OlapOutput.preHandle(Map<MappedRow, ValueList>, String[])", 
					SysDimensionEnum.InternalCompany.getMemberTreefrom(), "id, number, parent.number", 
					QFilter.of("model = ?", _ctx.getModel().p1).and(new QFilter("number", "in", companys)).toArray(), null);
			Map<String, String> numberParentMapping = new HashMap<>(16);
			// Maps each internal company member number of the model to its parent number, as read
			// by backHandleData.
			queryDataSet.forEach(row -> {
				numberParentMapping.put(row.getString("number"), row.getString("parent.number"));
			});
			_ctx.putCustomParam(InterCompany, numberParentMapping);
		}
		
		_ctx.putCustomParam(default_number, defaultNumbers);
	}

	/**
	 * Reads the model's dimension numbers once and caches them in the context, so every step of a
	 * run uses the same order; that order is the HashMap key set order, not the query order.
	 */
	private String[] getAllDims() {
		String[] allDims = (String[]) _ctx.getCustomParam(all_dims);
		if (allDims == null) {
			QFilter modelFilter = new QFilter("model", "=", _ctx.getModel().p1);
			DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension",
					"id, number, name, fieldmapped", modelFilter.toArray());		
			// Collectors.toMap throws IllegalStateException if two dimensions share a number.
			Map<String,Long> temp = userDefines.stream().collect(Collectors.toMap(v->v.getString("number"), v->v.getLong("id")));
			allDims = temp.keySet().toArray(new String[] {});
			_ctx.putCustomParam(all_dims, allDims);
			_ctx.putCustomParam(all_dims_idnumber, temp);
		}

		return allDims;
	}
	
}
