/*
 * Implements standard translation by first wiping earlier translated values and translation
 * differences for the target currency, so repeated runs start clean. Afterwards it generates
 * translation differences, runs business rules by process and may update the conversion status.
 * Both wipes run a cube script that assigns null over a dimension scope built from the context. A
 * "Rpt" process is treated as "IRpt" in scopes and non-Rpt rule calls. Error messages are only
 * logged.
 */
package kd.fi.bcm.business.convert;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.ToStringHelper;

public class ConvertService extends AbstractConvertService {

	public ConvertService(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected void beforeConvert() {
		// Both clears skip when the target currency number is null or equals the source number.
		clearCvtData();
		clearCvtDiffData();
	}

	/**
	 * 清理折算数据，用于多次折算同一个被折算币时场景
	 */
	protected void clearCvtData() {
		if (ctx.getCvtCurrencyVo().number != null && !ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number)) {
			RunScriptBuilder run = new RunScriptBuilder(ctx.getModelVo().number);
			run.setSourceEnum(OlapSourceEnum.T1);
			// Builds an expression that sets the scenario member to null; together with the scopes
			// below, it empties every matching cell.
			run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number));
			run.appendEqualSign();
			run.appendStr("null");
			run.endRunExpress();

			run.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
			run.addDimensionScope(PresetConstant.PROCESS_DIM, Objects.equals(ctx.getProcess(),"Rpt")? "IRpt" :ctx.getProcess());
			run.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
			run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
			run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);

			// 科目范围限定为参与折算的存储科目
			Set<String> accounts = getValidAccount();
			// With no qualifying accounts, no account scope is added, so the clear is limited only
			// by the other scopes.
			if(accounts.size()>0){
				run.addDimensionScope(PresetConstant.ACCOUNT_DIM, accounts.toArray(new String[0]));
			}

			// Extra context scopes are added only for dimensions that willBeAddDimensionScope
			// accepts, so fixed scopes set here are not overridden.
			ctx.getScopes().iterator().forEachRemaining(e -> {
				if(willBeAddDimensionScope(e.p1)) {
					run.addDimensionScope(e.p1, e.p2);
				}
			});
			// The context change-type scope is narrowed to members of the exchange type filter.
			// For example, filter [A, B, C] with scope [B, D] gives {B}. If the scope is absent or
			// nothing matches, the whole filter is used.
			Pair<String, String[]> changeType = (Pair<String, String[]>) ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
			String[] changetypes = changeType==null?new String[0] : changeType.p2;
			Set<String> changeSet = Sets.newHashSet();
			if (changetypes != null && changetypes.length > 0) {
				for (String ct : ctx.getExchangeTypeFilter()) {
					for (String c : changetypes) {
						if (ct.equals(c)) {
							changeSet.add(ct);
							break;
						}
					}
				}
			}
			if (changeSet.isEmpty()) {
				changeSet.addAll(Sets.newHashSet(ctx.getExchangeTypeFilter()));
			}
			//不存在变动类型时，不添加
			if (MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number)){
				run.addDimensionScope(PresetConstant.CHANGETYPE_DIM, changeSet.toArray(new String[0]));
			}

			run.runScript();
		}
	}

	/**
	 * 清理折算数据的的折算差数据，用于多次折算同一个被折算币时场景
	 */
	private void clearCvtDiffData() {
		if (ctx.getCvtCurrencyVo().number != null && !ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number)) {
			RunScriptBuilder run = new RunScriptBuilder(ctx.getModelVo().number);
			run.setSourceEnum(OlapSourceEnum.T1);
			run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number));
			run.appendEqualSign();
			run.appendStr("null");
			run.endRunExpress();
			run.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
			run.addDimensionScope(PresetConstant.PROCESS_DIM, Objects.equals(ctx.getProcess(),"Rpt")? "IRpt" :ctx.getProcess());
			run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
			run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);
			run.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
			// The audit trail set holds the context's translation-difference trail, plus
			// EntityInputTraDif when that member exists and is not dynamic.
			Set<String> auditTrial = Sets.newHashSet();
			auditTrial.add(ctx.getCvtDiffAudittrial());
			//非动态的EntityInputTraDif审计线索也一并清除
			if(ctx.getEntityInputTraDif()!=null && ctx.getEntityInputTraDif().getStorageType()!= StorageTypeEnum.DYNAMIC){
				auditTrial.add("EntityInputTraDif");
			}
			run.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, auditTrial.toArray(new String[0]));
			Set<String> changeTypeSet = Sets.newHashSet();
			changeTypeSet.addAll(Sets.newHashSet(ctx.getExchangeTypeFilter()));
			// Unlike clearCvtData, the whole exchange type filter is used here, with no check that
			// the change-type dimension exists.
			run.addDimensionScope(PresetConstant.CHANGETYPE_DIM, changeTypeSet.toArray(new String[0]));
			run.runScript();
		}
	}

	private Set<String> getValidAccount(){
		Long modelId = ctx.getModelVo().id;
		// Cached per model under "clearCvtAcct#" plus the id; the result is copied into a new set,
		// so callers can change it without touching the cached one.
		return new HashSet<>((Collection<? extends String>) GlobalCacheServiceHelper.getOrLoadNode("clearCvtAcct#" + modelId, () -> {
			QFilter qfilter = new QFilter("model", "=", modelId);
			//只查存储类型为存储或非共享、且参与折算的科目
			qfilter.and("storagetype", "in", new String[] { StorageTypeEnum.STORAGE.getOIndex(),StorageTypeEnum.UNSHARE.getOIndex()});
			qfilter.and("exchange", "!=", ExchangeEnum.NONE.index);
			DynamicObjectCollection accounts = QueryServiceHelper.query("bcm_accountmembertree", "number",
					new QFilter[] {qfilter});
			Set<String> accountList1 = new HashSet<>(accounts.size());
			accounts.forEach(m -> accountList1.add(m.getString("number")));
			return accountList1;
		}));
	}

	/**
	 * Dimensions that clearCvtData scopes itself or uses in its expression; context scopes on
	 * these are ignored, except the audit trail as below.
	 */
	public static final Set<String> canAddDimensionScopeDimSet = Sets.newHashSet(
			new String[] { PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM,
					PresetConstant.CURRENCY_DIM, PresetConstant.CHANGETYPE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.AUDITTRIAL_DIM });


	protected boolean willBeAddDimensionScope(String dim) {
		// && binds tighter than ||. Account gives true and Entity gives false. AuditTrail gives
		// true only when the context has no convert audit trail.
		return !canAddDimensionScopeDimSet.contains(dim) || dim.equals(PresetConstant.AUDITTRIAL_DIM) && ctx.getConvertAudittrial() == null ;
	}

	@Override
	protected void afterConvert() {

		// Translation differences are generated only when the CM049 difference-translation switch
		// is on.
		if (ConfigServiceHelper
				.getBoolChildParam(ctx.getModelVo().id, "CM049", ChildConfigEnum.DIFFCONVERT.getBusinesstypevalue())) {
			new ConvertDifferenceHandle(ctx).generate();
			log.debug(String.format(ResManager.loadKDString("组织“%s”已完成折算差执行。", "AbstractConvertService_1", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));
		}

		// 执行业务规则
		//流程为Rpt时按IRpt处理，否则按实际流程
		String processNum = Objects.equals(ctx.getProcess(),"Rpt")? "IRpt" :ctx.getProcess();
		//Rpt流程下执行IRpt及RAdj的业务规则
		if("Rpt".equals(ctx.getProcess())){
			getBizRuleExecuteService().executeRule(Collections.singletonList("IRpt"), ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ALL);
			getBizRuleExecuteService().executeRuleMultiRuleExecuteType(Collections.singletonList("RAdj"), ctx.getCvtCurrencyVo().number, Sets.newHashSet(BizRuleExecuteTypeEnum.ALL,BizRuleExecuteTypeEnum.EXTCONV_ONLY));
			log.debug(String.format(ResManager.loadKDString("组织“%s”执行业务规则完成。", "AbstractConvertService_2", "fi-bcm-business"),
					ctx.getCvtOrgVo().number));
		}else {
			getBizRuleExecuteService().executeRule(Collections.singletonList(processNum), ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ADJEJE_ONLY);
		}

		// 若是全量折算，更新折算状态
		if (ctx.isConvertAll()) {
			ConvertServiceHelper.updateConvertStatus(ctx.getModelVo().number, ctx.getScenarioVo().number, ctx.getCvtYearVo().number,
					ctx.getCvtPeriodVo().number, ctx.getCvtOrgVo().number, ctx.getSrcCurrencyVo().number, ctx.getProcess(),ctx.getCvtCurrencyVo().number);
		}
	}

	@Override
	protected void handleExceptions(Set<String> errorMsgs) {
		// Messages are only logged; convert() still returns the same set to its caller.
		if (!errorMsgs.isEmpty()) {
			log.error("折算找不到的汇率详情--->" + ToStringHelper.deepToString(errorMsgs));
		}
	}

}
