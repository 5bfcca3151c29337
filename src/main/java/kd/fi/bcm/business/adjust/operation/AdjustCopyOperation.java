/*
 * Copies selected consolidation adjustment entries, with their detail rows, into a target
 * scenario, year and period. The constructor fixes the source and target members, validators get
 * the target ids, and beforeValidatorData pulls in the rows of any linkage source entries.
 * beforeExcute then prepares loss carry schemes, the manual journal member and a conversion
 * service. dealAdjustDatas runs for each entry: it clones the header and rows onto the target,
 * converts and checks them, and queues them in the context. afterExcute numbers and saves
 * everything the queue holds, then clears it.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Lists;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 
 * <p>
 * 说明：复制操作
 *
 */
public class AdjustCopyOperation extends AbstractAdjustOperation {

	// 源合并信息
	protected long srcYear;

	/**
	 * Source period id, read from the first selected header in initSrc2TarData.
	 */
	protected long srcPeriod;

	/**
	 * Source scenario id; it also becomes the target scenario when no target scenario is passed.
	 */
	protected long srcScene;

	// 新合并信息
	protected DynamicObject tarScene;

	/**
	 * Target year member; it is written to every copied header, detail row and year dimension row.
	 */
	protected DynamicObject tarYear;

	/**
	 * Target period member, used the same way as the target year.
	 */
	protected DynamicObject tarPeriod;
	
	/**
	 * Audit trail member numbered ManualJournal for this model; it stays null when no such member
	 * exists, and then audit trails are copied unchanged.
	 */
	protected DynamicObject manJourMem;

	/**
	 * When true, loss carry schemes are set up, but only if the target year is later than the
	 * source year.
	 */
	private boolean isExcuteLossScheme = false;

	/**
	 * Passed to the conversion service in beforeExcute, so changing it afterwards has no effect on
	 * conversion.
	 */
	private boolean isApplyRateCvtSetSchemes= true;
	
	/**
	 * Created in beforeExcute with the target ids; dealAdjustDatas uses it only for entries that
	 * need currency conversion.
	 */
	private AdjustConvertService adjConvertSer;

	/**
	 * Linkage source headers that were not themselves selected, keyed by their id; filled in
	 * beforeValidatorData and read in dealAdjustDatas.
	 */
	protected final Map<Long, DynamicObject> src2DyMap = new HashMap<>(16);

	/**
	 * Maps each source header id to its new copy's id for successful copies only; afterExcute uses
	 * it to copy attachments and permission classes.
	 */
	private Map<Long, Long> src2tarAdjustIdMap = new HashMap<>(16);

	/**
	 * The flag is stored before initSrc2TarData runs; that call loads the target members and sets
	 * the context's scenario, year and period.
	 */
	public AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids,
						boolean isExcuteLossScheme) {
		super(modelId, pkids);
		this.isExcuteLossScheme = isExcuteLossScheme;
		initSrc2TarData(tarScene, tarYear, tarPeriod, pkids);
	}

	@Override
	protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
		super.onPrepareQueryParam(queryParam);
		queryParam.setLoadType(0);
	}

	/**
	 * 初始化数据
	 * 
	 * @param tarScene
	 *            目标场景
	 * @param tarYear
	 *            目标年度
	 * @param tarPeriod
	 *            目标期间
	 * @param pkids
	 */
	protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
		// A null target scenario copies within the source scenario, read below.
		if (tarScene != null) {
			this.tarScene = BusinessDataServiceHelper.loadSingle(tarScene, "bcm_scenemembertree");
			actx.setScenarioId(tarScene);
		}
		this.tarYear = BusinessDataServiceHelper.loadSingle(tarYear, "bcm_fymembertree");
		actx.setFyId(tarYear);
		this.tarPeriod = BusinessDataServiceHelper.loadSingle(tarPeriod, "bcm_periodmembertree");
		actx.setPeriodId(tarPeriod);
		
		// Reads a single header matching the ids, so the source scenario, year and period for the
		// whole batch come from that one row.
		DynamicObject elim = QueryServiceHelper.queryOne("bcm_rptadjust",
				"scenario.id,year.number,year.id,period.number,period.id",
				new QFilter("id", "in", pkids).toArray());
		// Thrown when none of the selected ids still exists.
		if (elim == null) {
			throw new KDBizException(ResManager.loadKDString("分录数据不存在，可能已删除！", "AdjustCopyOperation_4", "fi-bcm-business", new Object[0]));
		}
		srcScene = elim.getLong("scenario.id");
		srcPeriod = elim.getLong("period.id");
		srcYear = elim.getLong("year.id");
		if (tarScene == null) {
			this.tarScene = BusinessDataServiceHelper.loadSingle(srcScene, "bcm_scenemembertree");
			actx.setScenarioId(srcScene);
		}
	}

	/**
	 * The target ids are put into the validator context before the validators are added. The
	 * permission check can block an entry, while the data and dimension member checks only warn.
	 */
	@Override
	protected void onAddValidators(AdjustValidatorExecute e) {
		super.onAddValidators(e);
		e.getCtx().addUserObject("tarScene", this.tarScene.getLong("id"));
		e.getCtx().addUserObject("tarYear", this.tarYear.getLong("id"));
		e.getCtx().addUserObject("tarPeriod", this.tarPeriod.getLong("id"));
		e.addValidator(new AdjustCheckPermValidator());// 目标合并信息反算权限校验
		e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
		e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
	}

	@Override
	public void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
		super.beforeValidatorData(adjustDys, adjustDatas);
		Map<Long, DynamicObject> adjustDyList = new LinkedHashMap<>(adjustDys.size());
		adjustDys.forEach(adjustDy -> adjustDyList.put(adjustDy.getLong("id"), adjustDy));

		// Maps a linkage source id to the selected entry that points at it; when several selected
		// entries share one source, the last one seen wins.
		Map<Long, Long> link2SrcMap = new HashMap<>(adjustDys.size());
		List<Long> srcAdjustIdList = new ArrayList<>(adjustDys.size());

		// 找出共享的源分录
		adjustDys.forEach(p -> {
			long linkSourceId = DynUtils.getBaseId(p, "linkagelinksource");
			boolean isLink = p.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue();
			if (linkSourceId != 0) {
				link2SrcMap.put(linkSourceId, DynUtils.getBaseId(p, "id"));
				// Only LINK entries whose source is outside the selection need their source header
				// loaded.
				if (isLink && !adjustDyList.containsKey(linkSourceId)) {
					srcAdjustIdList.add(linkSourceId);
				}
			}
		});

		// 循环加载共享数据，加入map，丢给分录数据处理类处理。
		if (!link2SrcMap.isEmpty()) {
			srcAdjustIdList.removeAll(link2SrcMap.values());
			DynamicObject[] srcAdjustDys = BusinessDataServiceHelper.load(srcAdjustIdList.toArray(),
					BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType());
			// These headers replace LINK entries in dealAdjustDatas.
			Arrays.stream(srcAdjustDys).forEach(srcAdjustDy -> src2DyMap.put(srcAdjustDy.getLong("id"), srcAdjustDy));
			
			// Detail rows of every linkage source, ordered by showseq, groupnum and dseq.
			DynamicObject[] linkEntries = BusinessDataServiceHelper.load("bcm_rptadjustdata", getQueryParam().getEntryFieldStr(), 
					new QFilter("adjust", "in", link2SrcMap.keySet()).toArray(), "showseq,groupnum,dseq");
			
			// Each row is regrouped under the selected entry that links to it. For example, if
			// selected entry 10 links to source 7, the rows of 7 are appended to adjustDatas under
			// key 10.
			Map<Long,List<DynamicObject>> src2LinkEntries = Arrays.stream(linkEntries).collect(Collectors.groupingBy((p)->link2SrcMap.getOrDefault(DynUtils.getBaseId(p, "adjust"), 0L)));
			src2LinkEntries.forEach((srcId, entries)->adjustDatas.computeIfAbsent(srcId, a->Lists.newArrayList()).addAll(entries));
		}
	}

	@Override
	protected AdjustOperTypeEnum getOperationType() {
		return AdjustOperTypeEnum.COPYOPERATION;
	}

	@Override
	public void beforeExcute() {
		// Drops the first two characters of each year number and compares the rest as integers.
		// For instance, "AB2025" against "AB2024" compares 2025 with 2024, which is later.
		boolean isOverYear = Integer.parseInt(tarYear.getString("number").substring(2)) > Integer
				.parseInt(MemberReader.findFyMemberById(getModelNum(), srcYear).getNumber().substring(2));

		if (isOverYear && isExcuteLossScheme) {
			actx.initLossCarrySchemes();
		}
		
		// A null result leaves audit trails untouched in dealAdjustDatas and its helpers.
		manJourMem = BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number,name", 
				new QFilter[]{new QFilter("number", "=", "ManualJournal"), new QFilter("model", "=", getModelId())});
		
		adjConvertSer= new AdjustConvertService(getModelId(),tarScene.getLong("id"),tarYear.getLong("id"),tarPeriod.getLong("id"));
		adjConvertSer.setApplyRateCvtSetSchemes(isApplyRateCvtSetSchemes());
		initPermClass();
	}
	
	/**
	 * Empty hook that subclasses can fill; it runs last in beforeExcute.
	 */
	protected void initPermClass() {};

	/**
	 * A LINK entry is copied from its source header, taken from src2DyMap. A LINK entry whose
	 * source was itself selected has no header there, so it is skipped here.
	 */
	@Override
	protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDataList) {

		if (adjustDy.getInt("sourcetype") == ElimRptAdjSourceTypeEnum.LINK.getValue()) {
			adjustDy = src2DyMap.get(adjustDy.getLong("linkagelinksource"));
			if(adjustDy == null) {
				return;
			}
		}
		long srcAdjId = adjustDy.getLong("id");
		DynamicObject newElim = buildNewElim(adjustDy);
		
		List<DynamicObject> newEntries = buildNewElimEntries(adjustDy, newElim, adjustDataList);
		
		// Conversion runs after the rows are built, so it works on rows that buildNewElimEntries
		// has already rounded.
		if (isNeedConvert(adjustDy)) {
			adjConvertSer.batchConvert(newEntries);
		}

		if (!newEntries.isEmpty()) {
			AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(newElim, newEntries, false);
			AdjustmentServiceHelper.rebuildAdjustCommembEntry(actx.getModelId(), Collections.singletonList(newElim),
					newEntries);
			// 继续数据调整
			newElim.set("extend", adjustDy.getLong("id"));
			// 场景版本权限校验
			Pair<Boolean, String> result1 = AdjustmentServiceHelper.validateSceneVersion(actx, newElim, newEntries);
			if (result1.p1) {
				addSuccessOper(adjustDy.getLong("id"));
				src2tarAdjustIdMap.put(adjustDy.getLong("id"), newElim.getLong("id"));
				actx.addUserObject("bcm_rptadjust", newElim);
				newEntries.forEach(entry -> actx.addUserObject("bcm_rptadjustdata", entry));
			} else {
				addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), result1.p2);
			}
			
		} else {
			addErrorOper(adjustDy.getString("number"), srcAdjId,
					ResManager.loadKDString("该分录没有符合复制要求的明细分录行。", "AdjustCopyOperation_2", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Conversion is skipped when the target is the same as the source in scenario, year and
	 * period. Otherwise it runs only for multi-currency headers or headers whose cvtbeforecurrency
	 * holds a member.
	 */
	protected boolean isNeedConvert(DynamicObject adjustDy) {
		// 币别转换
		if (srcScene == tarScene.getLong("id") && srcYear == tarYear.getLong("id")
				&& srcPeriod == tarPeriod.getLong("id")) {
			return false;
		}
		if (!adjustDy.getBoolean("multiplecurrency") && !(adjustDy.get("cvtbeforecurrency") instanceof DynamicObject)) {
			return false;
		}
		return true;
	}

	/**
	 * The second sort is by seq. With a stable sort, the earlier sort by id breaks ties among
	 * equal seq values. Both sorts reorder the source header's own collections before they are
	 * cloned.
	 */
	private DynamicObject buildNewElim(DynamicObject oldElim) {
		oldElim.getDynamicObjectCollection("commembentry")
				.sort(Comparator.comparingLong((e) -> e.getLong("id")));// 维度顺序
		oldElim.getDynamicObjectCollection("commembentry")
				.sort(Comparator.comparingInt((e) -> e.getInt("seq")));
		oldElim.getDynamicObjectCollection("spreadmembentry")
				.sort(Comparator.comparingLong((e) -> e.getLong("id")));// 维度顺序
		oldElim.getDynamicObjectCollection("spreadmembentry")
				.sort(Comparator.comparingInt((e) -> e.getInt("seq")));
		CloneUtils cloneUtils = new CloneUtils(true, true);
		DynamicObject newElim = (DynamicObject) cloneUtils.clone(oldElim.getDataEntityType(), oldElim);
		resetOldElimData(newElim);
		newElim.set("period", this.tarPeriod);
		newElim.set("year", this.tarYear);
		if (this.tarScene != null) {
			newElim.set("scenario", this.tarScene);
		}
		// Creator and create time are set after resetOldElimData, which blanks them.
		newElim.set("creator", actx.getUser());
		newElim.set("createtime", TimeServiceHelper.now());

		dealAdjustDimension(oldElim, newElim);
		dealElimOtherProperities(oldElim, newElim);
		return newElim;
	}

	/**
	 * Gives the clone a new global id. It also clears the sharing, linkage and workflow stamps and
	 * returns it to temp-save status, not yet checked.
	 */
	private void resetOldElimData(DynamicObject newElim) {
		newElim.set("id", GlobalIdUtil.genGlobalLongId());
		newElim.getDynamicObjectCollection("shareentry").clear();// 清除共享单位信息
		newElim.set("allshareorg", null);
		newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());// 分录来源
		newElim.set("extend", null);
		newElim.set("extendfrom", null);
		newElim.set("submitter", null);
		newElim.set("submittime", null);
		newElim.set("cancelsubmitter", null);
		newElim.set("cancelsubmittime", null);
		newElim.set("ratifier", null);
		newElim.set("ratifytime", null);
		newElim.set("cancelratifier", null);
		newElim.set("cancelratifytime", null);
		newElim.set("reviewer", null);
		newElim.set("reviewtime", null);
		newElim.set("callbacker", null);
		newElim.set("callbacktime", null);
		newElim.set("modifier", null);
		newElim.set("modifytime", null);
		newElim.set("creator", null);
		newElim.set("createtime", null);
		newElim.set("spreadjson", null);
		newElim.set("data", null);
		newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		newElim.set("iscontinuous", 1);
		newElim.set("linkagelinksource", 0L);
		newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
		newElim.set("checkrecord", null);
	}

	/**
	 * 处理维度
	 * 
	 * @param oldElim
	 * @param newElim
	 */
	protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
		if (manJourMem != null &&
				(isAutoAdjust(oldElim) ||isLinkAdjust(oldElim))) {
			newElim.set("audittrail", manJourMem);
		}
		
		DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");
		for (DynamicObject commemb : commembentry) {
			// Ids are cleared on the cloned dimension rows so that none of them carries a source
			// row's id.
			commemb.set("id", null);
			if (DimTypesEnum.YEAR.getNumber().equals(commemb.getString("comdimension.number"))) {
				commemb.set("commembid", this.tarYear.getLong("id"));
			} else if (DimTypesEnum.PERIOD.getNumber().equals(commemb.getString("comdimension.number"))) {
				commemb.set("commembid", this.tarPeriod.getLong("id"));
			} else if (DimTypesEnum.SCENARIO.getNumber().equals(commemb.getString("comdimension.number"))
					&& this.tarScene != null) { // 合并主体有场景维度即设置
				commemb.set("commembid", this.tarScene.getLong("id"));
			}
			else if (manJourMem != null && DimTypesEnum.AUDITTRIAL.getNumber().equals(commemb.getString("comdimension.number"))) {
				commemb.set("commembid", manJourMem.getLong("id"));// 底稿
			}
		}

		DynamicObjectCollection spreadmembentry = newElim.getDynamicObjectCollection("spreadmembentry");
		for (DynamicObject spreadmemb : spreadmembentry) {
			spreadmemb.set("id", null);
		}
	}

	/**
	 * 处理任务不一致的数据
	 * 
	 * @param adjustDy
	 * @param newElim
	 */
	protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
		newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.COPY.getValue());
	}

	protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim,
			List<DynamicObject> adjustDataList) {
		List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
		CloneUtils cloneUtils = new CloneUtils(true, true);
		DynamicObject entryClone = null;
		boolean isLink = isLinkAdjust(oldElim);
		// Each row is deep-cloned, given a new global id, and pointed at the new header and the
		// target members.
		for (DynamicObject adjustData : adjustDataList) {
			entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
			entryClone.set("id", GlobalIdUtil.genGlobalLongId());// 新分录
			entryClone.set("adjust", newElim);// 单据信息
			entryClone.set("year", this.tarYear);
			entryClone.set("period", this.tarPeriod);
			if (this.tarScene != null) { // 合并主体有场景维度即设置
				entryClone.set("scenario", this.tarScene);
			}
			if (manJourMem != null  && (isAutoAdjust(oldElim) || isLink)) {
				entryClone.set("audittrail", manJourMem);
				entryClone.set("checkrecordentry", 0);
			}
			
			// 去除联动来源的分录来源
			if (!isLink && EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
				entryClone.set("entrysource", 4); // 分录来源设置成复制
			} else {
				entryClone.set("entrysource", 3); // 分录来源设置成复制
				newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
			}
			entryClone.set("ischanged", '0');
			// For relation-process headers the row's organization may be replaced or cleared to
			// fit the target structure; see dealEntryEffectEntity.
			if (OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
				// 根据切分处理流程，分录存的是单体组织，切分合并时需要校正
				dealEntryEffectEntity(newElim.getString("number"), entryClone);
			}

			//如果勾稽异常数据，复制相关数据时清除Entry的勾稽异常标记数据
			entryClone.set("checkrecordentry", 0L);

			// The order matters here: the subclass hook runs first, then the loss carry
			// adjustment, then rounding, so the rounding applies to the final amounts.
			dealEntryOtherProperities(entryClone);

			changeCarryYearAdjustElim(entryClone);

			dealEntryPrecision(entryClone);
			newEntries.add(entryClone);
		}
		// Display sequence is reassigned across all the new rows by group sequence.
		AdjustConvertUtil.setAdjustDataShowSeq(newEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
		
		return newEntries;
	}

	/**
	 * Runs only when model parameter CM040 is true. If no effective organization is found at the
	 * target, the entity is cleared and a warning is added. If the first organization the set
	 * returns differs from the row's own, it replaces the row's organization and a warning is
	 * added. If they are the same, the row is left as it is.
	 */
	private void dealEntryEffectEntity(String number, DynamicObject entryClone) {
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM040")) {
			long oldOrgId = DynUtils.getBaseId(entryClone, "entity");//分录组织
			long mergeId = DynUtils.getBaseId(entryClone, "merge");
			IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(getModelNum(), "Entity", oldOrgId);
			Set<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
					tarPeriod.getLong("id"), mergeId, oldOrgNode.getNumber());
			if (effOrgList == null || effOrgList.isEmpty()) {
				entryClone.set("entity", null);//格式化维度
				addWarnOper(number, null,
						String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;", "AdjustCopyOperation_5", "fi-bcm-business", new Object[0]),
								entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName()));
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(getModelNum(), entryClone, true);
			} else if (oldOrgId != effOrgList.iterator().next()) {
				IDNumberTreeNode newOrgNode = BcmThreadCache.findNodeById(getModelNum(), "Entity", effOrgList.iterator().next());
				// The replacement organization object carries only its id.
				DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
				orgDy.set("id", newOrgNode.getId());
				entryClone.set("entity", orgDy);
				addWarnOper(number, null,
						String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;", "AdjustCopyOperation_6", "fi-bcm-business", new Object[0]),
								entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(), oldOrgNode.getLongNumber(), newOrgNode.getLongNumber()));
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(getModelNum(), entryClone, true);
			}
		}
	}

	/**
	 * 精度处理
	 * 
	 * @param entryClone
	 */
	protected void dealEntryPrecision(DynamicObject entryClone) {
		int precision = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), tarScene.getString("number"),
				entryClone.getString("currency.number"), entryClone.getString("account.number"));
		entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));// 本币借方
		entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));// 本币贷方
		entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));// 本币金额
		entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
	}

	/**
	 * 弥补性分录
	 * 
	 * 
	 * @param entryClone
	 */
	protected void changeCarryYearAdjustElim(DynamicObject entryClone) {
		Map<String, String> dimComb = new HashMap<>(16);
		if (!actx.getLossCarrySchemes().isEmpty()) {
			for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(getModelId()).getDimensions()) {
				if ("Scenario".equals(dim.getNumber())) {
					dimComb.put(dim.getFieldmapped(), MemberReader
							.findScenaMemberById(getModelId(), tarScene.getLong("id")).getNumber());
				}
				if ("Year".equals(dim.getNumber())) {
					dimComb.put(dim.getFieldmapped(), tarYear.getString("number"));
				}
				if ("Period".equals(dim.getNumber())) {
					dimComb.put(dim.getFieldmapped(), tarPeriod.getString("number"));
				}else if ("Entity".equals(dim.getNumber())) {
					// Relation-process rows give the merge member for Entity; other rows give
					// their own entity.
					dimComb.put(dim.getFieldmapped(), OrgRelaProcessMembPool.isRelaProcess(entryClone.getString("process.number")) ?
							entryClone.getString("merge.number") : entryClone.getString("entity.number"));
				}
				else {
					dimComb.put(dim.getFieldmapped(), entryClone.getString(dim.getFieldmapped() + ".number"));
				}
			}
			AdjustmentServiceHelper.changeCarryYearAdjustElim(
					AdjustOperationHelper.createVersionParam(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
							tarPeriod.getLong("id")), dimComb,
					actx.getLossCarrySchemes(), entryClone);
		}
	}

	/**
	 * Empty hook that subclasses can override to change each cloned row.
	 */
	protected void dealEntryOtherProperities(DynamicObject entryClone) {
	}
	
	/**
	 * An empty audit trail counts as automatic, the same as AutoJournal.
	 */
	boolean isAutoAdjust(DynamicObject newElim) {
		return (StringUtils.isEmpty(newElim.getString("audittrail.number")) || ("AutoJournal").equals(newElim.getString("audittrail.number")));
												
	}
	/**
	 * A header counts as linkage if its entry source is source linkage or share linkage, or if its
	 * source type is LINK.
	 */
	boolean isLinkAdjust(DynamicObject newElim) {
		return (ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(newElim.getString("entrysource"))
				|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(newElim.getString("entrysource"))
				|| ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype"));
	}
	
	/**
	 * Runs only when at least one entry succeeded. Headers are numbered and saved first. Then
	 * attachments and permission classes are copied through the id map, and the detail rows are
	 * saved last. The finally block clears both queues even if a save fails.
	 */
	@Override
	protected void afterExcute() {
		if (getOperationResult().getSuccessPkIds() != null && getOperationResult().getSuccessPkIds().size() > 0) {
			try {
				DynamicObject[] elims = actx.getUserObject("bcm_rptadjust").toArray(new DynamicObject[0]);
				AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", Lists.newArrayList(elims));
				SaveServiceHelper.save(elims);
				// 复制附件
				AdjustAttachmentHelper.copyAttachment(src2tarAdjustIdMap);
				//复制权限分类
				AdjustOperationHelper.clonePermClassFromSrcAdjust(getModelId(), src2tarAdjustIdMap);
				SaveServiceHelper.save(actx.getUserObject("bcm_rptadjustdata").toArray(new DynamicObject[0]));
			} finally {
				actx.getUserObject().removeAll("bcm_rptadjust");
				actx.getUserObject().removeAll("bcm_rptadjustdata");				
			}
		}
	}

	/**
	 * Reports batch mode once more than 5000 detail rows are queued; 5001 rows gives true and 5000
	 * gives false.
	 */
	@Override
	protected boolean needBatchExcute() {
		return actx.getUserObject().containsKey("bcm_rptadjustdata")
				&& actx.getUserObject("bcm_rptadjustdata").size() > 5000;
	}

	/**
	 * The record uses the target scenario, year and period, not the source ones.
	 */
	@Override
	protected Map<String, Object> createRecordParam() {
		Map<String, Object> param = new HashMap<>();
		param.put("model", getModelId());
		param.put("scenario", tarScene.getLong("id"));
		param.put("year", tarYear.getLong("id"));
		param.put("period", tarPeriod.getLong("id"));
		return param;
	}

	/**
	 * Returns the live map, so callers see every copy recorded up to that point.
	 */
	public Map<Long, Long> getSrc2tarAdjustIdMap() {
		return src2tarAdjustIdMap;
	}

	public boolean isApplyRateCvtSetSchemes() {
		return isApplyRateCvtSetSchemes;
	}

	/**
	 * To affect conversion, call this before beforeExcute, which reads the flag once.
	 */
	public void setApplyRateCvtSetSchemes(boolean applyRateCvtSetSchemes) {
		isApplyRateCvtSetSchemes = applyRateCvtSetSchemes;
	}
}
