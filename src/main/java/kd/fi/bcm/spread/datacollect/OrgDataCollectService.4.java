package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromNoDimService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataCollectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrgDataCollectService {
	
	private static final Log log = LogFactory.getLog(OrgDataCollectService.class);
	private OrgDCContext _ctx;
	private Map<Long, DynamicObject> reportMap;
	private List<AbstractFormula> formulas = new ArrayList<>();
	private AtomicInteger successacctSum = new AtomicInteger(0);
	private Map<String, String> dimNumMap;
	private DataTrace2FromService dtfs;
	private DataTrace2FromNoDimService dtfs_noDim;
	private Sheet sheet;
	private SpreadManager spreadManager;
	private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true,OrgDataCollectService.class);
	private long tmpId;
	private boolean leaf = false;	//是否明细组织
	private boolean isCalStaging = false;
	boolean isClearDataBeforeCal = false;   //公式执行前清数

	protected static final List<Integer> combineType = new ArrayList<>(16);

	/**
	 * Calculates one template for the current org and returns errors (p1) and tips (p2).
	 */
	protected Pair<List<DynamicObject>, List<DynamicObject>> caculateByTemplate(Long tmp) {
		LOGGER.startWatch();
		long start = System.currentTimeMillis();
		DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index, _ctx.getModelId(),
				_ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getBaseOrgId(), tmp, _ctx.getGroup());
		deleteDateCollectLog(tmp);
		List<DynamicObject> logs = new ArrayList<>(16);
		List<DynamicObject> tips = new ArrayList<>(16);
		Pair<List<DynamicObject>, List<DynamicObject>> errorAndTip = new Pair<>(logs, tips);
		// Templates in this set stop with an error log. The status is already set to executing and
		// the old log deleted at this point.
		if (getUnCollectTmp().contains(tmp)) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager.loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数。", "OrgDataCollectService_6", "fi-bcm-business"));
			log.set("org", _ctx.getBaseOrgId());
			logs.add(log);
			errorAndTip.p1.addAll(logs);
			return errorAndTip;
		}
		TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmp);
		DynamicObject record = reportMap.get(template.getId());
		String currency = getCurrency(template);
		Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(_ctx.getModelId(), _ctx.getBaseOrgId(), tmp);
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId = individuationOrgAndTemplate.p2;
		DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(_ctx.getModelId(), mytempalteOrgId, mytmpId);
		// 对应币别的编制记录是否存在
		boolean hasReport = true;
		long curid = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), currency).getId();
		if (record == null) {
			String reportLock = BcmDLockUtil.getReportLockKey(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(),
					_ctx.getPeriodId(), curid, _ctx.getBaseOrgId());
			// The lock key covers model, scenario, year, period, currency and org, so two runs
			// cannot both create a record. If the lock is not obtained within the wait time,
			// record stays null and the method ends with the "record empty" error after the sheet
			// has been collected.
			try (DLock lock = DLock.create(reportLock).fastMode()) {
				if (lock.tryLock(BcmDLockUtil.reportEntityWaitTime)) {
					try {
						DynamicObject[] doc = queryRecord(tmp, currency);
						if (doc.length == 0) {
							hasReport = false;
							// 新增编制记录
							record = getNewReport(_ctx.getBaseOrgId(), template, orgTemplate);
							// 新增编制记录币别值未赋值时
							if(record.getLong("currency") == 0){
								record.set("currency", curid);
							}
						} else if (doc.length == 1) {
							record = doc[0];
						} else {
							throw new KDBizException(
									ResManager.loadKDString("报表编制记录存在多条。", "OrgDataCollectService_9", "fi-bcm-business"));
						}
					}catch (Exception ex){
						// Every failure here, including the duplicate-record error, is rethrown
						// with its message only; the lock is released in the finally block either
						// way.
						throw new KDBizException(ex.getMessage());
					}finally {
						lock.unlock();
					}
				}
			}
		}
		// Personal template content is used only when no record existed and that content is not
		// empty; otherwise it comes from the record or template.
		String data = (!hasReport && orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")))
				? orgTemplate.getString("data")
				: getValue(record, template, "data");
		String json = (!hasReport && orgTemplate != null
				&& !StringUtil.isEmptyString(orgTemplate.getString("spreadjson")))
						? orgTemplate.getString("spreadjson")
						: getValue(record, template, "spreadjson");
		// Outside report mode the cached spread is dropped, so every template is parsed from its
		// own data. In report mode the spread already loaded is reused.
		if (!isFromRpt()) {
			spreadManager = null;
			sheet = null;
		}
		if (spreadManager == null) {
			// Only applies to a new record whose personal template has no data: template formulas
			// and locks are loaded into the spread and the spreadjson is rebuilt to match.
			if (!hasReport &&  ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()), "isSupportNewMytemplate")
					&& (orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data")))) {
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager,
						_ctx.getModelId(), mytmpId, mytempalteOrgId, true);

				sheet = spreadManager.getBook().getSheet(0);
				json = SpecialCalLogic.dealSpreadJson(cells, spreadManager.getBook().getSheet(0).getSheetName(), json);
			} else {
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
				sheet = spreadManager.getBook().getSheet(0);
			}
		}
		Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
		leaf = entity.isLeaf();
		boolean isConInput = ConfigServiceHelper.getIsConInput(_ctx.getModelId(),
				IsConInputTypeEnum.FORMULA.getNumber());
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()),
				"isConInputWithOutDim");
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin collectFormulas",entity.getNumber(), template.getNumber()));
		// Formulas are collected only for templates saved by dimension, and only for a leaf org or
		// when conInput is on and isConInputWithDim is off.
		if (template.isSaveByDim()) {
			if (leaf || (isConInput && !isConInputWithDim)) {
				collectFormulas(template);
				for (AbstractFormula f : formulas) {
					tempformula.put(f.getTempleId(), f);
				}
				// Cleared after copying so the next template does not reuse these formulas.
				formulas.clear();
			}
		}
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish collectFormulas",entity.getNumber(), template.getNumber()));

		classifyFloatExcelFormulas(spreadManager, tmp);
		ICalContext ctx = getCalCtx(Integer.parseInt(template.getAccountreclass()), tmp, currency);
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
		ctx.setCommonDimension(commonDimension);

		// 公共辅助维度定义
		List<ViewPointDimensionEntry> viewPointDimensionEntries = template.getViewPointDimensionEntries();
		List<PageDimensionEntry> pageDimensionEntries = template.getPageDimensionEntries();
		HashMultimap<String,String> dimMapKeyAsCommonAssist = dimensionMapModel.getDimMapKeyAsCommonAssist(viewPointDimensionEntries, pageDimensionEntries, _ctx.getComMemMaps().get(tmp));
		if(dimMapKeyAsCommonAssist.size() > 0){
			ctx.setProperty("commonAssistDim",dimMapKeyAsCommonAssist);
		}
		// 替换公式取数是否抵消组织参数
		ctx.setProperty("deleteOrg",dimensionMapModel.isReplaceOrg());
		Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx,
				template.getId(), _ctx.getOrg());
		Map<String, String> numbers = new HashMap<>();
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, numbers);
		SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), sheet);
		ApiResponseModel checkResult = new ApiResponseModel();
		if(isFromRpt() && isConInputWithDim){
			DimsReq dimsReq = genDimsReq(currency, _ctx);
			checkResult = DataCollectUtils.checkCal(isConInputWithDim,
					template.isSaveByDim(), dimsReq, _ctx.getModelId());
		}
		boolean check = checkResult.isSuccess();
		// The clear step is looked up by class name at run time. Any Throwable, including a
		// missing class, becomes a tip so the calculation still runs. It uses the currency from
		// the common member map.
		if(check && template.isSaveByDim() && isClearDataBeforeCal) {
			try {
				Class aClass = Class.forName("kd.fi.bcm.formplugin.report.util.ReportDataUtil");
				Object instance = aClass.newInstance();
				Method cleanAllData = ReflectionUtils.findMethod(aClass, "cleanAllData", new Class[]{long.class, Map.class, Map.class, OlapSourceEnum.class});
				Map<String, String> dimMap = _ctx.getComMemMaps().get(tmp);
				Map<String, Pair<Long, String>> commonDim = new HashMap<>(16);
				commonDim.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(_ctx.getOrgId(), _ctx.getOrg()));
				commonDim.put(DimTypesEnum.SCENARIO.getNumber(), Pair.onePair(_ctx.getScenarioId(), _ctx.getScenariodNum()));
				commonDim.put(DimTypesEnum.YEAR.getNumber(), Pair.onePair(_ctx.getFyId(), _ctx.getFyNum()));
				commonDim.put(DimTypesEnum.PERIOD.getNumber(), Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriodNum()));
				String oriCurrency = dimMap.get(DimTypesEnum.CURRENCY.getNumber());
				commonDim.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), oriCurrency).getId(), oriCurrency));
				VerifyResult vr = (VerifyResult)ReflectionUtils.invokeMethod(cleanAllData, instance, new Object[]{tmp, commonDim, dimMap, OlapSourceEnum.F1});
				if(vr != null && !vr.isEmpty()){
					String msg = String.format(ResManager.loadKDString("清数失败: %s", "OrgDataCollectService_20", "fi-bcm-business"), vr.toString());
					DynamicObject log = genTip(tmp, msg);
					tips.add(log);
				}
			} catch (Throwable cleanError) {
				String msg = String.format(ResManager.loadKDString("清数失败: %s", "OrgDataCollectService_20", "fi-bcm-business"), cleanError);
				DynamicObject log = genTip(tmp, msg);
				tips.add(log);
				LOGGER.error(cleanError);
			}
		}
		// 公式计算
		ReportCalculateHelper.calculateSheet(sheet, ctx,
				cell -> checkCellCanCal(dimmems, numbers, cell, template.isSaveByDim(), isConInput, isConInputWithDim, check),
				errorMsg -> collectErrorLog(tmp, logs, tips, errorMsg));
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish calculateSheet",entity.getNumber(), template.getNumber()));
		//计算结果提示
		if(!checkResult.isSuccess()){
			DynamicObject log = genTip(tmp,checkResult.getBackData().toString());
			tips.add(log);
		}
		// 存在已经提交的报表，直接提示信息
		boolean existCommitReport = DataCollectServiceHelper.isExistCommitReport(tmp, _ctx.getBaseOrgId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getCurrencyId(tmp));
		if(existCommitReport){
			DynamicObject log = genTip(tmp, ResManager.loadKDString("报表编制完成或已上报，不能重新执行公式取数。", "OrgDataCollectService_23", "fi-bcm-business"));
			tips.add(log);
			return errorAndTip;
		}
		// The returned pair is replaced by the one from collectSheetToSave; the logs and tips
		// gathered so far are copied into it afterwards, so tips added to the local list after
		// this point are not part of the returned pair.
		errorAndTip = collectSheetToSave(tmp, template);
		errorAndTip.p1.addAll(logs);
		errorAndTip.p2.addAll(tips);
		collectDataTrace(tmp, sheet);
		if(record == null) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager.loadKDString("取数失败，编制记录为空。", "OrgDataCollectService_19", "fi-bcm-business"));
			log.set("org", _ctx.getBaseOrgId());
			errorAndTip.p1.add(log);
			return errorAndTip;
		}
		if (ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			record.set("reportstatus", "B");
		}
		// The filter is detached only while serializing, so the stored "data" holds no filter. It
		// is put back at once because the filter dimensions are read again below when working out
		// the default page members.
		FilterView filterView = spreadManager.getFilter();
		spreadManager.setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(spreadManager));
		spreadManager.setFilter(filterView);
		record.set("spreadjson", json);
		record.set("modifier", _ctx.getUserId());
		record.set("modifytime", TimeServiceHelper.now());
		record.set("reporttype", ReportType.NORMAL.index);
		reportMap.put(template.getId(), record);
		// Snapshot taken before the float formulas run; the staging branch below compares against
		// it to tell whether this template added any successes.
		int beforeflostsus = successacctSum.get();
		if(isCalStaging && beforeflostsus > 0){
			spreadManager.getBook().getSheet(0).putUserObject("cic", true);
		}
		if (tempformula.containsKey(tmp) && checkResult.isSuccess()) {
			Map<String, Long> filterDimSetting = new HashMap<>(10);
			// In report mode the first member of each filter dimension is taken as its default;
			// dimensions without members are left out.
			if (isFromRpt()) {
				for (IDimension dimension : spreadManager.getFilter().getFilterDomain().getDimensions()) {
					List<IDimMember> members = dimension.getMembers(); // 获取默认单值
					if (!members.isEmpty()) {
						filterDimSetting.put(dimension.getNumber(), members.get(0).getId());
					}
				}
			} else {
				filterDimSetting = DefaultPageDimSettingUtil.getFilterDimSetting(_ctx.getModelId(), tmp, _ctx.getBaseOrgId(), null);
			}
			Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = anayFloatAndCaculateFormula(tmp,
					Integer.parseInt(template.getAccountreclass()), tempformula.get(tmp), currency, sheet, filterDimSetting);
			int errorSize = errorAndTips.p1.size();
			if (errorSize > 0) {
				// 出现错误写入取数日志
				saveLog(errorAndTips.p1);
			}
			int tipSize = errorAndTips.p2.size();
			if (tipSize > 0) {
				// 出现提示写入取数日志
				saveTipLog(errorAndTips.p2);
			}
			// 若整个过程无错则累加计算成功数
			if (successacctSum.get() == 0 && errorSize == 0 && tipSize== 0) {
				successacctSum.addAndGet(tempformula.get(tmp).size());
			}
			LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish anayFloatAndCaculateFormula",entity.getNumber(), template.getNumber()));
		}
		// Outside staging the record is always saved. In staging it is saved only when this call
		// raised the success count, with data and spreadjson cleared, and its id is kept on the
		// sheet as "cri".
		if (!isCalStaging) {
			SaveServiceHelper.save(new DynamicObject[]{record});
		} else {
			if (successacctSum.get() > beforeflostsus) {
				record.set("data", null);
				record.set("spreadjson", null);
				SaveServiceHelper.save(new DynamicObject[]{record});
				spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));// 编制记录id
			}
		}
		if (template.isSaveByDim() && checkResult.isSuccess()) {
			if (_ctx.getTemCmdInfos().containsKey(template.getId())) {
				SaveCommandInfo info = _ctx.getTemCmdInfos().get(template.getId());
				String bpNum = null;
				for (FixedDimension ff : info.getFixedDimensions()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
						bpNum = ff.getValue();
					}
				}
				if (bpNum != null) {
					for (int i = 0; i < info.getFixedDimensions().size(); ++i) {
						FixedDimension ff = info.getFixedDimensions().get(i);
						// When a process member is fixed, the "DC" currency is replaced by the
						// currency returned for that org and process. The new entry is appended at
						// the end of the fixed dimensions.
						if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
							info.getFixedDimensions().remove(ff);
							Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(),
									_ctx.getOrgId(), bpNum, "DC", _ctx.getFyId(), _ctx.getPeriodId());
							info.addfixedDimension(
									new String[]{DimTypesEnum.CURRENCY.getNumber(), msg.p2});
						}
					}
				}
				// 存在已经提交的报表，不保存数据
				boolean exist = DataCollectServiceHelper.isExistCommitReport(tmp, _ctx.getBaseOrgId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getCurrencyId(tmp));
				if (exist){
					DynamicObject log = genTip(tmp, ResManager.loadKDString("报表编制完成或已上报，不能重新执行公式取数。", "OrgDataCollectService_23", "fi-bcm-business"));
					tips.add(log);
					return errorAndTip;
				}else {
					if(_ctx.getTemCellSets().get(template.getId())!=null){
						// The cell set is removed from the context as it is written, so it is
						// saved only once per template.
						OlapServiceHelper.saveData(info ,_ctx.getTemCellSets().remove(template.getId()),_ctx.getModelNum(), true, true ,combineType);
					}
				}
				dtfs.saveCellDataPremanent("fromType_bus");
			}
			// Business rules and squeezing run only outside report mode.
			if(!isFromRpt()){
				excuteBizRules(currency, template.getId());
				squeezeDataOfCurrPeriodOrYDT(template);
			}
		}
		dtfs_noDim.saveCellDataPremanent("fromType_bus");
		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.DATA_COLLECT,
				ImmutableMap.of("modelId", _ctx.getModelId() + "", "orgNum", _ctx.getOrg(), "templateNum", template.getNumber()),
				System.currentTimeMillis() - start);
		LOGGER.debugEnd(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateByTemplate",_ctx.getOrg(), tmpId));
		return errorAndTip;
	}

}
