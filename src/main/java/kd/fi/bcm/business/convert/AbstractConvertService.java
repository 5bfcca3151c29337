/*
 * Runs standard currency translation for one organisation context. convert() returns an empty
 * message set at once when the period is closed, the target currency is submitted, or the source
 * and target currencies match. Otherwise it either runs the convertor chain and saves the
 * collected cell values to the cube, or only runs business rules. When the CM049
 * standard-translation switch is on, the order is beforeConvert, each convertor's before and do
 * steps, the cube save, then each convertor's after step. The afterConvert and handleExceptions
 * hooks from subclasses then run whenever translation proceeds, even with the switch off.
 */
package kd.fi.bcm.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.convertor.ConvertorFactory;
import kd.fi.bcm.business.convert.convertor.IConvertor;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 *
 * 标准折算服务抽象类
 *
 */
public abstract class AbstractConvertService implements IConvertService {

	/**
	 * Shared with subclasses; every check, query and save reads its model, scenario, year, period,
	 * organisation and currencies from here.
	 */
	protected ICvtContext ctx;

	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

	/**
	 * Built once in the constructor from the same context; list order is the order in which
	 * convertors run.
	 */
	private List<IConvertor> chain;

	private BizRuleExecuteService bizRuleSrv;

	public AbstractConvertService(ICvtContext ctx) {
		this.ctx = ctx;
		this.chain = ConvertorFactory.genConvertorChain(ctx);
	}

	@Override
	public Set<String> convert() {
		// Gathers messages returned by the convertors; stays empty on every early return.
		Set<String> errorMsgs = new HashSet<>(16);
		// 期间状态
		if (!ctx.checkPeriodStatusIsOpen()) {
			log.debug(String.format(ResManager.loadKDString("组织%s期间已关闭，不执行标准折算。", "AbstractConvertService_3", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));
			return errorMsgs;
		}
		// 折算币状态
		if (ctx.checkPcFlowStatusIsSubmit()) {
			log.debug(String.format(ResManager.loadKDString("组织%s折算币状态为已提交，不执行标准折算。", "AbstractConvertService_4", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));
			return errorMsgs;
		}
		// 被折算币与折算币相同
		if (ctx.getCvtCurrencyVo() != null && ctx.getCvtCurrencyVo().equals(ctx.getSrcCurrencyVo())) {
			log.debug(String.format(ResManager.loadKDString("组织“%s”上下文原币和目标币一致，不执行标准折算。", "AbstractConvertService_6", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));
			return errorMsgs;
		}

		// 判断是否是不转币种，有则不转币种
		boolean isNotCvtCurrencyNumberAndExecRule = false;
		long orgId = ctx.getCvtOrgVo().id;
		// 如果是维度组合则先取对应的组织ID，查询不转币种的哪些组织需要用
		if (ctx.getCvtOrgVo().number.contains("_")) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(ctx.getModelVo().number,
					ctx.getCvtOrgVo().number.split("_")[0]);
			if (orgNode.getId() > 0) {
				orgId = orgNode.getId();
			}
		}

		Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber(ctx.getModelVo().id, ctx.getScenarioVo().id,
				ctx.getCvtYearVo().id, ctx.getCvtPeriodVo().id, orgId);

		// p1 is the rate scheme named in the log and p2 its set of currencies that are not
		// translated. A match does not return; it forces the rule-only branch below.
		if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(ctx.getCvtCurrencyVo().number)) {
			log.debug(String.format(ResManager.loadKDString("组织“%1$s”适配高级汇率方案“%2$s”，不执行折算币种，不执行标准折算。", "AbstractConvertService_7", "fi-bcm-business"),
					ctx.getCvtOrgVo().number, notCvtCurrencyNumberSetPair.p1));
			isNotCvtCurrencyNumberAndExecRule = true;
		}

		Boolean noRateCondition = whenCvtPathNoRate(this.ctx);

		// Translation runs only when the context wants it, a rate path exists from source to
		// target, and the target currency is not excluded. Any failed condition falls through to
		// rule execution.
		if (ctx.willBeConvert() && !noRateCondition && !isNotCvtCurrencyNumberAndExecRule) {
			// 查询系统参数标准折算是否启用
			if (ConfigServiceHelper.getBoolChildParam(ctx.getModelVo().id, "CM049", ChildConfigEnum.BASECONVERT.getBusinesstypevalue())) {
				beforeConvert();
				// Each convertor's beforeConvert runs right before its own doConvert, not all
				// before-steps first.
				chain.forEach(convertor -> {
					convertor.beforeConvert();
					errorMsgs.addAll(convertor.doConvert());
				});

				// 将折算过程中产生的数据写入立方
				saveCvtValues2CubeDb(ctx.getSaveValPairs());

				// Runs only after the cube save, and its messages go into the same set.
				chain.forEach(convertor -> errorMsgs.addAll(convertor.afterConvert()));
				log.debug(String.format(ResManager.loadKDString("组织“%s”已完成标准折算执行。", "AbstractConvertService_0", "fi-bcm-business"),
						ctx.getCvtOrgVo().number));
			}

			// Runs even when the CM049 switch is off, so subclass post-processing is not tied to
			// the switch.
			afterConvert();

			handleExceptions(errorMsgs);

			log.debug(String.format(ResManager.loadKDString("组织“%s”已完成标准折算执行。", "AbstractConvertService_0", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));

		} else {
			// This branch runs only IRpt and RAdj rules. It is skipped for investment-elimination
			// and checking runs and for combined organisations whose number contains an
			// underscore.
			if (!ctx.isConvert4InvElim() && !ctx.isConvert4Checking() && !(ctx.getCvtOrgVo().number.contains("_"))) {

				getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), ctx.getCvtCurrencyVo().number);

				log.debug(String.format(ResManager.loadKDString("组织“%s”执行业务规则完成。", "AbstractConvertService_2", "fi-bcm-business"),
						ctx.getCvtOrgVo().number));
			}
		}

		return errorMsgs;
	}

	/**
	 *
	 * @描述: 执行折算路径时是否无汇率. true - 无汇率路径
	 */
	private Boolean whenCvtPathNoRate(ICvtContext ctx) {
		// Looks up the organisation's rate schema for this model, scenario, year and period, then
		// the model for the source-to-target pair.
		BaseData baseData = new BaseData(ctx.getModelVo(), ctx.getScenarioVo(), ctx.getCvtYearVo(), ctx.getCvtPeriodVo());
		RateSchema orgRate = ExchangeQueryHelper.getRateSchemaByOrg(baseData, ctx.getCvtOrgVo());
		RateModel rm = orgRate.getRateModelBySrcTgt(ctx.getSrcCurrencyVo().number, ctx.getCvtCurrencyVo().number);

		// Reference comparison with the sentinel; any other returned instance counts as having a
		// rate path.
		if (rm == RateModel.EMPTY_RATE_MODEL) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	private void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {
        // 没有折算数据时不保存
        if (cvtValues.isEmpty()) {
            return;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(ctx.getModelVo().number);
        save.setSourceEnum(OlapSourceEnum.T1);
        save.setNeedMonitorDataStatus(ctx.isNeedMonitorDataStatus());
        // Values are keyed by the selected non-fixed dimensions, while fixed dimensions get one
        // member each through addfixedDimension.
        save.setCrossDimensions(getFilterFields().toArray(new String[0]));
        save.setMeasures(ctx.getMeasures());
        addfixedDimension(save);
        save.setCellSet(cvtValues);
        save.doSave();
	}

	private void addfixedDimension(OlapSaveBuilder save) {
		ctx.getFixDim2MembNumber().forEach((dimNumber, membNumber) -> {
			save.addFixedDimension(dimNumber, membNumber);
		});
	}

	/**
	 * 取所有选取的维度字段并排除固定维度，用于保存折算数据
	 */
	protected List<String> getFilterFields() {
		// Keeps the selection order and drops every fixed dimension. For example, selected
		// [Entity, Account, Currency] with fixed [Entity] gives [Account, Currency].
		String[] allDimKeys = ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(10);
		filterDimKeys.addAll(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(ctx.getFixDims()));
		return filterDimKeys;
	}

	protected abstract void handleExceptions(Set<String> errorMsgs);

	protected abstract void beforeConvert();

	protected abstract void afterConvert();

	/**
	 * Created on first use and reused for later calls on this service. With a template id, the
	 * rule run is marked as coming from a report, and the id's string form must parse as a long.
	 */
	protected BizRuleExecuteService getBizRuleExecuteService() {
		if (bizRuleSrv == null) {
			ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModelVo()),
					SimpleItem.newOne(ctx.getCvtOrgVo()), SimpleItem.newOne(ctx.getCvtYearVo()),
					SimpleItem.newOne(ctx.getCvtPeriodVo()), SimpleItem.newOne(ctx.getScenarioVo()), false);
			if (ctx.getTemplateId() != null) {
				exeCtx.setFromRpt(true);
				exeCtx.setTempids(Collections.singletonList(Long.valueOf(ctx.getTemplateId().toString())));
			}
			bizRuleSrv = new BizRuleExecuteService(exeCtx);
		}
		return bizRuleSrv;
	}

}
