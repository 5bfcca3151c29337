/*
 * Runs the business rules assigned to a check template for one set of dimension members, records
 * how each run went, and writes amounts produced by the rules back into existing check records.
 * execBizRule loads the template and its rules, getExecParams turns the dimension ids into one
 * parameter object, and doExecBizRule creates execution records, runs the scripts through the OLAP
 * service and then saves status, reason and times. updateCheckRecordInfo works on its own. It
 * updates existing entries or checks and inserts new ones through validateNewEntryData and
 * setEntryFieldMemberId. It then recomputes each record's difference, and all SQL batches run in
 * one transaction.
 */
package kd.fi.bcm.business.check.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.bizrule.CheckRecordEntryField;
import kd.fi.bcm.business.check.bizrule.CheckRecordInfo;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class CheckRecordBizRuleHelper {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, CheckRecordBizRuleHelper.class);

	/**
	 * Results go into a ResultBox and are not thrown. A missing template, no rules assigned to it,
	 * or an empty execution result each add a message. On success the data is the array of
	 * execution records from doExecBizRule. paramConsumer may be null; when given, it can adjust
	 * the built parameter before execution.
	 */
	public static ResultBox execBizRule(Long modelId, Long checkTmplId, Map<String, Long> dimValueMap, Consumer<BizRuleExecParam> paramConsumer) {
		ResultBox resultBox = ResultBox.of();
		DynamicObject checkTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id,number", new QFilter("id", "=", checkTmplId).toArray());
		if(checkTmpl != null){
			// Only rules assigned to this template for check execution are fetched, so rules of
			// other execute types or methods are never run from here.
			List<DynamicObject> allocatedRules = BizRuleServiceHelper.getAmountedBizRules(modelId, checkTmplId, BizRuleExecuteTypeEnum.CHECKTMPL_ONLY,BizRuleExecMethodEnum.CHECK_EXEC, -1L);
			if(CollectionUtils.isNotEmpty(allocatedRules)){
				List<BizRuleExecParam> execParams = getExecParams(modelId, checkTmpl, dimValueMap, allocatedRules, BizRuleExecuteTypeEnum.CHECKTMPL_ONLY, paramConsumer);
				Object[] result = doExecBizRule(modelId, execParams, allocatedRules);
				// An empty record array is reported as "no callable rules", not as a failure of
				// any single rule.
				if(result.length == 0){
					logger.info(String.format("模板%s没有可调用的规则。", checkTmpl.getString("number")));
					resultBox.add(ResManager.loadKDString("当前模板没有可调用的规则，请检查相关配置。", "CheckRecordBizRuleHelper_1", "fi-bcm-business"));
				}else{
					resultBox.setData(result);
				}
			}else{
				logger.info(String.format("模板%s分配规则为空。", checkTmpl.getString("number")));
				resultBox.add(ResManager.loadKDString("当前模板分配规则为空，请检查相关配置。", "CheckRecordBizRuleHelper_2", "fi-bcm-business"));
			}
		}else{
			resultBox.add("checkTmpl is null");
		}
		return resultBox;
	}

	/**
	 * Only the first parameter is used to create the execution records. getExecParams always
	 * returns a one-element list, so that first element stands for the whole batch. The scripts
	 * themselves get the full list.
	 */
	private static Object[] doExecBizRule(Long modelId, List<BizRuleExecParam> paramList, List<DynamicObject> rules){
		BizRuleExecParam param = paramList.get(0);
		List<Long> bizRuleIds = new ArrayList<>(10);
		// Rules with empty script content are skipped, the same filter getExecParams applies. This
		// keeps the ids of the created records matched to the scripts that actually run.
		for (DynamicObject ruleDyn : rules) {
			String content = ruleDyn.getString("entryentity.bizrule.content");
			if(StringUtils.isNotEmpty(content)){
				bizRuleIds.add(ruleDyn.getLong("entryentity.bizrule.id"));
			}
		}
		//执行前新增
		DynamicObject[] records = BizRuleExecStarter.createExecRecord(bizRuleIds, param, modelId);
		// 执行规则
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), paramList, ApplicationTypeEnum.CM);
		//执行后操作
		for (DynamicObject record : records) {
			long bizRuleId = record.getLong("bizrule");
			// During execution, debug log entries for each rule are kept in the thread cache under
			// the rule id as a string. Only LOG-level entries are joined with commas into the
			// message saved on the record.
			List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>)ThreadCache.get(String.valueOf(bizRuleId));
			String executeInfoMsg = "";
			if(CollectionUtils.isNotEmpty(infolist)){
				executeInfoMsg =  infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
			}
			String reason = result.get(bizRuleId);
			if (org.apache.commons.lang.StringUtils.isNotEmpty(reason)) {
				record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
				// A failed rule keeps both the engine's reason and its own log lines, separated by
				// a line break.
				record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
			} else {
				record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
				record.set("reason", executeInfoMsg);
			}
			// Start and end times come from the thread cache when the run stored them. If no end
			// time was stored, the current time is used so the record is never left without one.
			if(ThreadCache.get(bizRuleId + "startTime") != null){
				record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
			}
			if(ThreadCache.get(bizRuleId + "endTime") != null){
				record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
			}else {
				record.set("endtime", System.currentTimeMillis());
			}
		}
		// 执行后更新执行记录
		SaveServiceHelper.update(records);
		return records;
	}

	/**
	 * Turns the entity, scenario, year, period and currency ids in dimValueMap into member nodes
	 * of the model and puts them into one BizRuleExecParam as shared parameters. Rules without
	 * script content are left out of the rule list. The template id and the entity id are added as
	 * named properties. The consumer runs last, so it sees and can override everything set here.
	 */
	public static List<BizRuleExecParam> getExecParams(Long modelId, DynamicObject template, Map<String, Long> dimValueMap, List<DynamicObject> rules, BizRuleExecuteTypeEnum ruleType, Consumer<BizRuleExecParam> paramConsumer){
		String modelNum = MemberReader.findModelNumberById(modelId);
		List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
		for (DynamicObject ruleDyn : rules) {
			String content = ruleDyn.getString("entryentity.bizrule.content");
			if(StringUtils.isNotEmpty(content)){
				bizRuleList.add(Pair.onePair(ruleDyn.getLong("entryentity.bizrule.id"), content));
			}
		}
		BizRuleExecParam param = new BizRuleExecParam(modelNum);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, dimValueMap.get(PresetConstant.ENTITY_DIM));
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, dimValueMap.get(PresetConstant.SCENE_DIM));
		IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, dimValueMap.get(PresetConstant.FY_DIM));
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, dimValueMap.get(PresetConstant.PERIOD_DIM));
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(modelNum, dimValueMap.get(PresetConstant.CURRENCY_DIM));
		//EC/DC币种取组织本位币
		if(CurrencyEnum.EC.getNumber().equals(currencyNode.getNumber()) || CurrencyEnum.DC.getNumber().equals(currencyNode.getNumber())){
			currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency());
		}
		param.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgNode.getId(), orgNode.getNumber());
		param.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, sceneNode.getId(), sceneNode.getNumber());
		param.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, yearNode.getId(), yearNode.getNumber());
		param.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, periodNode.getId(), periodNode.getNumber());
		param.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyNode.getId(), currencyNode.getNumber());
		param.setBizRuleList(bizRuleList);
		param.setExecuteType(ruleType);
		param.setProperty("checkTmplId", template.getLong("id"));
		param.setProperty("mergeEntityId", orgNode.getId());
		if(paramConsumer != null){
			paramConsumer.accept(param);
		}
		return Lists.newArrayList(param);
	}

	/**
	 * Takes the rule output for a batch of check records and changes their entries in the
	 * database. Infos with no entries, records not found, records with status 2 and records
	 * created by the check itself are skipped. Each existing entry gets its elimination amounts
	 * updated and is marked merged. Each unknown entry is checked and inserted as a new difference
	 * entry. The record's second difference is then rewritten.
	 */
	public static void updateCheckRecordInfo(List<CheckRecordInfo> checkRecordInfos) {
		if(CollectionUtils.isEmpty(checkRecordInfos)){
			return;
		}
		// Querying entry fields returns one row per entry. Grouping by record id gives, for each
		// record, a list whose size is its entry count and whose first row carries the header
		// values.
		Map<Long, List<DynamicObject>> recordMap = QueryServiceHelper.query("bcm_checkrecord",
						"id,model.id,scene.id,year.id,period.id,createtype,status,process.id,currency.id,entity.id,entity.number,oppositeentity.number,entryentity.id,entryentity.seq",
						new QFilter[]{new QFilter("id", "in", checkRecordInfos.stream().map(CheckRecordInfo::getId).collect(Collectors.toSet()))})
				.stream().collect(Collectors.groupingBy(rec -> rec.getLong("id")));
		String updateSql = "UPDATE t_bcm_checkrecordentry SET fdebelimvalue = ?, fcreelimvalue = ?, fmerge = '1' WHERE fentryid = ? ";
		List<Object[]> updateParams = new ArrayList<>(16);
		String insertSql = "INSERT INTO  t_bcm_checkrecordentry (fentryid,fid, fmodelid,fsceneid,fyearid,fperiodid, fprocessid, fcurrencyid,faudittrailid,forgid,fmycompanyid,fcompanyid,fchangetypeid,fmultigaapid, fdim1,fdim2,fdim3,fdim4,fdim5, fdim6,fdc,fdebitaccoutid,fcreditaccoutid,fentrydatasort,fmyaccount, fopaccount, fseq, fdebelimvalue,fcreelimvalue,fmerge, fisdiffitem,fdifftype, fgroupkey, fentrydiffmode,fentrydiffmethod) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		List<Object[]> insertParams = new ArrayList<>(16);
		String updateMainSql = "UPDATE t_bcm_checkrecord SET fdifference2 = ?  WHERE fid = ?";
		List<Object[]> mainUpdateParams = new ArrayList<>(16);
		for (CheckRecordInfo info : checkRecordInfos) {
			if(CollectionUtils.isEmpty(info.getEntryList())){
				continue;
			}
			DynamicObject sourceRecord = CollectionUtils.isNotEmpty(recordMap.get(info.getId())) ? recordMap.get(info.getId()).get(0) : null;
			if(sourceRecord == null || 2 == sourceRecord.getInt("status") || CheckCreateTypeEnum.CHECK_CREATE.getValue().equals(sourceRecord.getString("createtype"))){
				continue;
			}
			//已有分录
			Set<Long> sourceEntryIds = recordMap.get(info.getId()).stream().map(rec -> rec.getLong("entryentity.id")).collect(Collectors.toSet());
			BigDecimal debElimValSum = BigDecimal.ZERO, creElimValSum = BigDecimal.ZERO;
			// The next sequence starts from whichever is larger, the entry count or the highest
			// existing seq. For example, two entries with seqs 1 and 5 give 5, not 2.
			int maxSeq = recordMap.get(info.getId()).size();
			Optional<Integer> maxSeqOption = recordMap.get(info.getId()).stream().map(rec -> rec.getInt("entryentity.seq")).max(Integer::compareTo);
			if(maxSeqOption.isPresent() && maxSeqOption.get() > maxSeq){
				maxSeq = maxSeqOption.get();
			}
			boolean isUpdateRecordDiff = true;
			for (Map<String, Object> entryDataMap : info.getEntryList()) {
				Long entryId = LongUtil.toLong2(entryDataMap.get("entryId"));
				BigDecimal debelimval = entryDataMap.get("entrydebelimval") == null ? BigDecimal.ZERO : new BigDecimal(entryDataMap.get("entrydebelimval").toString());
				BigDecimal creelimval = entryDataMap.get("entrycreelimval") == null ? BigDecimal.ZERO : new BigDecimal(entryDataMap.get("entrycreelimval").toString());
				// An entry id already on the record means an update. Any other id, including ids
				// made up by the rule, leads to a new row.
				if(sourceEntryIds.contains(entryId)){//已有执行-update
					//校验金额
					if(BigDecimal.ZERO.compareTo(debelimval) != 0 && BigDecimal.ZERO.compareTo(creelimval) != 0){
						logger.error(String.format("data %s updateCheckRecordInfo entrydebelimval and entrycreelimval all has value", JSON.toJSONString(entryDataMap)));
						continue;
					}
					debElimValSum =debElimValSum.add(debelimval);
					creElimValSum = creElimValSum.add(creelimval);
					updateParams.add(new Object[]{debelimval, creelimval, entryId});
				}else{//新增
					Object[] insertParam = null;
					// A validation failure is caught so the other entries still get written. It
					// does stop this record's difference from being updated, because those sums
					// would no longer cover every entry sent in.
					try {
						insertParam = validateNewEntryData(sourceRecord, entryDataMap, maxSeq);
					} catch (Exception ex) {
						isUpdateRecordDiff = false;
						logger.error(String.format("data %s updateCheckRecordInfo validateNewEntryData error: %s ", JSON.toJSONString(entryDataMap), ex.getMessage()));
					}
					if(insertParam != null && insertParam.length > 0){
						debElimValSum =debElimValSum.add(debelimval);
						creElimValSum = creElimValSum.add(creelimval);
						insertParams.add(insertParam);
					}
					// The counter advances for every new-entry attempt, failed ones included, so
					// each new entry in one record gets its own seq.
					maxSeq++;
				}
			}
			if(isUpdateRecordDiff){
				// The difference counts only the entries written in this call, not untouched
				// entries already on the record. For example, debit amounts of 100 and credit
				// amounts of 30 give 70.
				BigDecimal difference2 = debElimValSum.subtract(creElimValSum);
				mainUpdateParams.add(new Object[]{difference2, info.getId()});
			}
		}
		// All three batches share one transaction. Any failure marks it for rollback and rethrows,
		// so entry updates, inserts and header differences are saved together or not at all.
		try (TXHandle th = TX.required()) {
			try {
				if(CollectionUtils.isNotEmpty(updateParams)){
					DB.executeBatch(BCMConstant.DBROUTE, updateSql, updateParams);
				}
				if(CollectionUtils.isNotEmpty(insertParams)){
					DB.executeBatch(BCMConstant.DBROUTE, insertSql, insertParams);
				}
				if(CollectionUtils.isNotEmpty(mainUpdateParams)){
					DB.executeBatch(BCMConstant.DBROUTE, updateMainSql, mainUpdateParams);
				}
			} catch (Exception ex) {
				th.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Builds the full column set for a new difference entry, or throws KDBizException; the caller
	 * catches this and skips the entry. Model, scenario, year, period, process and currency come
	 * from the source record. Every other dimension of the model must be given in entryDataMap,
	 * keyed by dimension number, as a member number. That member must exist, be a leaf, be stored
	 * unless it is Entity or InternalCompany, and for Account have its offset flag set. Exactly
	 * one of the two amounts must be non-zero.
	 */
	private static Object[] validateNewEntryData(DynamicObject sourceRecord, Map<String, Object> entryDataMap, int maxSeq) {
		//校验数据
		CheckRecordEntryField entryField = new CheckRecordEntryField();
		entryField.setFid(sourceRecord.getLong("id"));
		entryField.setFentryid(GlobalIdUtil.genGlobalLongId());
		// The fixed markers are the difference mode, empty difference method, group key "bizrule",
		// difference type, merged flag and difference-item flag. They tag the row as a
		// rule-created difference item.
		entryField.setFentrydiffmode("12");
		entryField.setFentrydiffmethod(DiffMethodEnum.EMPTY.getValue()+"");
		entryField.setFgroupkey("bizrule");
		entryField.setFdifftype("2");
		entryField.setFmerge("1");
		entryField.setFisdiffitem("1");
		entryField.setFseq(maxSeq+"");
		Long modelId = sourceRecord.getLong("model.id"), sceneId = sourceRecord.getLong("scene.id"), yearId = sourceRecord.getLong("year.id"), periodId = sourceRecord.getLong("period.id");
		entryField.setFmodelid(modelId);
		entryField.setFsceneid(sceneId);
		entryField.setFyearid(yearId);
		entryField.setFperiodid(periodId);
		entryField.setFprocessid(sourceRecord.getLong("process.id"));
		entryField.setFcurrencyid(sourceRecord.getLong("currency.id"));
		// The model's dimension map is cached in the thread cache per model. Repeated calls for
		// many entries in one thread then read it only once.
		Map<String, DynamicObject> dimMap = (Map<String, DynamicObject>)ThreadCache.get("getDimDyoByModelId" + modelId, () -> MemberReader.getDimDyoByModelId(modelId));
		String modelNum = MemberReader.findModelNumberById(modelId);
		// When the entry's InternalCompany equals the record's opposite entity, the entry is
		// treated as this side's data. setEntryFieldMemberId then stores the account as my account
		// instead of the opposite account.
		boolean isMyData = Objects.equals(sourceRecord.getString("oppositeentity.number"), entryDataMap.get("InternalCompany"));
		dimMap.forEach((dimNum, dimDyn) -> {
			if(!executDims.contains(dimNum)){
				Object memberNum = entryDataMap.get(dimNum);
				if(memberNum == null || StringUtils.isBlank(memberNum.toString())){
					throw new KDBizException(ResManager.loadKDString("维度%s不能为空", "CheckRecordBizRuleHelper_3", "fi-bcm-business", dimNum));
				}
				IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum.toString());
				if(memberNode == IDNumberTreeNode.NotFoundTreeNode){
					throw new KDBizException(ResManager.loadKDString("维度%1$s成员%2$s不存在", "CheckRecordBizRuleHelper_4", "fi-bcm-business", dimNum, memberNum.toString()));
				}
				if(!memberNode.isLeaf()){
					throw new KDBizException(ResManager.loadKDString("维度%1$s成员%2$s只能为明细成员", "CheckRecordBizRuleHelper_5", "fi-bcm-business", dimNum, memberNode.getNumber()));
				}
				if(!"Entity".equals(dimNum) && !"InternalCompany".equals(dimNum)
						&& !StorageTypeEnum.getRealStorageEnumIndexs().contains(memberNode.getStorageType().getOIndex())){
					throw new KDBizException(ResManager.loadKDString("维度%1$s成员%2$s只能为存储或不共享成员", "CheckRecordBizRuleHelper_6", "fi-bcm-business", dimNum, memberNode.getNumber()));
				}
				if("Account".equals(dimNum)){//不能為非支持抵消科目
					boolean isAccountOffset = memberNode.getProperty("accountpart.isaccountoffset") == null ? Boolean.FALSE: (Boolean)memberNode.getProperty("accountpart.isaccountoffset");
					if(!isAccountOffset){
						throw new KDBizException(ResManager.loadKDString("维度%1$s成员%2$s未打开抵销属性", "CheckRecordBizRuleHelper_7", "fi-bcm-business", dimNum, memberNode.getNumber()));
					}
				}
				if("Entity".equals(dimNum)){
					// An Entity member is not stored directly. It must match an effective
					// organisation under the record's entity for the record's scenario, year and
					// period. The first id returned is used as the organisation.
					Set<Long> orgIds = InvestServiceHelper.queryEffectiveOrgList(modelId, sceneId, yearId, periodId, sourceRecord.getLong("entity.id"), memberNode.getNumber());
					if(orgIds.isEmpty()){
						throw new KDBizException(ResManager.loadKDString("合并节点%1$s下未找到有效组织%2$s", "CheckRecordBizRuleHelper_8", "fi-bcm-business", sourceRecord.getString("entity.number"), memberNode.getNumber()));
					}
					entryField.setForgid(orgIds.iterator().next());
				}else{
					setEntryFieldMemberId(entryField, dimDyn, memberNode, isMyData);
				}
			}
		});
		BigDecimal debelimval = entryDataMap.get("entrydebelimval") == null ? BigDecimal.ZERO : new BigDecimal(entryDataMap.get("entrydebelimval").toString());
		BigDecimal creelimval = entryDataMap.get("entrycreelimval") == null ? BigDecimal.ZERO : new BigDecimal(entryDataMap.get("entrycreelimval").toString());
		// Both amounts non-zero and both zero are rejected, so every inserted entry carries one
		// side only.
		if(BigDecimal.ZERO.compareTo(debelimval) != 0 && BigDecimal.ZERO.compareTo(creelimval) != 0){
			throw new KDBizException(ResManager.loadKDString("差额项抵销借贷金额不能同时设值", "CheckRecordBizRuleHelper_9", "fi-bcm-business"));
		}
		if(BigDecimal.ZERO.compareTo(debelimval) == 0 && BigDecimal.ZERO.compareTo(creelimval) == 0){
			throw new KDBizException(ResManager.loadKDString("差额项抵销借贷金额不能同时为零", "CheckRecordBizRuleHelper_10", "fi-bcm-business"));
		}
		entryField.setFdebelimvalue(debelimval);
		entryField.setFcreelimvalue(creelimval);

		// The order of the values must match the column list of the insert statement in
		// updateCheckRecordInfo. Columns not set for this entry are passed as whatever the field
		// object holds.
		return new Object[]{entryField.getFentryid(), entryField.getFid(), entryField.getFmodelid(), entryField.getFsceneid(), entryField.getFyearid(), entryField.getFperiodid(),
				entryField.getFprocessid(), entryField.getFcurrencyid(), entryField.getFaudittrailid(), entryField.getForgid(), entryField.getFmycompanyid(),
				entryField.getFcompanyid(), entryField.getFchangetypeid(), entryField.getFmultigaapid(), entryField.getFdim1(), entryField.getFdim2(), entryField.getFdim3(),
				entryField.getFdim4(), entryField.getFdim5(), entryField.getFdim6(), entryField.getFdc(), entryField.getFdebitaccoutid(), entryField.getFcreditaccoutid(), entryField.getFentrydatasort(),
				entryField.getFmyaccount(), entryField.getFopaccount(), entryField.getFseq(), entryField.getFdebelimvalue(), entryField.getFcreelimvalue(), entryField.getFmerge(),
				entryField.getFisdiffitem(), entryField.getFdifftype(), entryField.getFgroupkey(), entryField.getFentrydiffmode(), entryField.getFentrydiffmethod()};
	}

	/**
	 * Dimensions whose members come from the source record. validateNewEntryData neither reads nor
	 * checks them in the entry data.
	 */
	public static final List<String> executDims = Arrays.asList("Scenario", "Year", "Period", "Process", "Currency");
	/**
	 * 按维度字段设置分录成员ID
	 *
	 * @param entryField
	 * @param dimDyn
	 * @param memberNode
	 * @param isMyData
	 */
	private static void setEntryFieldMemberId(CheckRecordEntryField entryField, DynamicObject dimDyn, IDNumberTreeNode memberNode, boolean isMyData) {
		// System dimensions are matched by their number and custom ones by their mapped field
		// name. A name that matches no branch sets no column.
		String dimFieldNum = dimDyn.getBoolean("issysdimension") ? dimDyn.getString("number") : dimDyn.getString("fieldmapped");
		if("Entity".equals(dimFieldNum)){
			entryField.setForgid(memberNode.getId());
		}else if("Account".equals(dimFieldNum)){
			// isDc holds the negation of CheckRecordHelper.isDc. When true, the account goes into
			// the debit column and fdc is "1"; otherwise it goes into the credit column and fdc is
			// "0". The other column gets 0.
			boolean isDc = !CheckRecordHelper.isDc(memberNode.getModelId(), memberNode.getId());
			entryField.setFdebitaccoutid(isDc ? memberNode.getId() : 0L);
			entryField.setFcreditaccoutid(!isDc ? memberNode.getId() : 0L);
			entryField.setFdc(isDc ? "1": "0");
			entryField.setFmyaccount(isMyData ? memberNode.getId() : 0L);
			entryField.setFopaccount(!isMyData ? memberNode.getId() : 0L);
		}else if("AuditTrail".equals(dimFieldNum)){
			entryField.setFaudittrailid(memberNode.getId());
		}else if("ChangeType".equals(dimFieldNum)){
			entryField.setFchangetypeid(memberNode.getId());
		}else if("InternalCompany".equals(dimFieldNum)){
			entryField.setFcompanyid(memberNode.getId());
		}else if("MultiGAAP".equals(dimFieldNum)){
			entryField.setFmultigaapid(memberNode.getId());
		}else if("DataSort".equals(dimFieldNum)){
			entryField.setFentrydatasort(memberNode.getId());
		}else if("MyCompany".equals(dimFieldNum)){
			entryField.setFmycompanyid(memberNode.getId());
		}else if("dim1".equals(dimFieldNum)){
			entryField.setFdim1(memberNode.getId());
		}else if("dim2".equals(dimFieldNum)){
			entryField.setFdim2(memberNode.getId());
		}else if("dim3".equals(dimFieldNum)){
			entryField.setFdim3(memberNode.getId());
		}else if("dim4".equals(dimFieldNum)){
			entryField.setFdim4(memberNode.getId());
		}else if("dim5".equals(dimFieldNum)){
			entryField.setFdim5(memberNode.getId());
		}else if("dim6".equals(dimFieldNum)){
			entryField.setFdim6(memberNode.getId());
		}
	}
}
