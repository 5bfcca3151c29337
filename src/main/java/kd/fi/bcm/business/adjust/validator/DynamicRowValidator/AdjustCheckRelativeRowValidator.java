/*
 * Rejects operations on adjustments whose source or related entries forbid them. Shared
 * adjustments may only be sent back, linkage heads need an audited source, and automatically
 * created entries need the matching CM003 setting. beforeValidate loads the related linkage
 * adjustments once for the whole batch. validateSingle then runs the three checks in that order
 * and stops at the first one that adds an error, so each adjustment gets at most one message from
 * here.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description: 调整分录关联的其他分录数据的校验
 */
public class AdjustCheckRelativeRowValidator extends AbstractDynamicRowValidator {

	/**
	 * 关联的联动源头分录信息
	 * key：分录id
	 * value：分录信息
	 */
	private Map<Long,IDynamicObjectModel> linkageAdjusts = new HashMap<>(16);

	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		// Loads adjustments whose linkagelinksource is one of the batch's adjustment ids, leaving
		// out source-linkage and share-linkage entries and reading entrysource and status.
		QFBuilder sourceAdjustQF = new QFBuilder("linkagelinksource", "in",this.getAdjustBeans().keySet())
				.and("entrysource","not in", new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(),ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()});
		List<IDynamicObjectModel> temList = AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow,
				"bcm_rptadjust", Sets.newHashSet("entrysource","status"),
				sourceAdjustQF.toArray(),null);
		// Keyed by id so checkLinkAdjust can look up a row by an adjustment's linkagelinksource
		// value.
		linkageAdjusts = temList.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p));
	}

	@Override
	protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
		if(!checkShareAdjust(adjust)){
			return;
		}
		if(!checkLinkAdjust(adjust)){
			return;
		}

		checkAutoAdjust(adjust,adjustDataList);
	}

	private boolean checkAutoAdjust(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
		String sourceType = adjust.getString("sourcetype");
		// An empty sourcetype is handled like an automatic one; a non-numeric sourcetype or
		// entrysource makes Integer.parseInt throw.
		if(StringUtils.isEmpty( sourceType) || ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType) ){
			// Only the first row that the context says cannot be operated decides the message:
			// rule-created rows get their own text, and any other source points to CM003.
			Optional<Integer> first = adjustDataList.stream()
					.map(row -> Integer.parseInt(row.getString("entrysource")))
					.filter(entrysource -> !_ctx().checkCanOperAutoElim(entrysource))
					.findFirst();
			if (first.isPresent()){
				if(EntrySourceEnum.RULECREATE.getValue()==first.get()){
					addErrorMessage(adjust,  ResManager.loadKDString("不可操作规则生成的分录。", "AdjustFlowStatusValidator_1", "fi-bcm-business", new Object[0]));
				}else {
					addErrorMessage(adjust,  ResManager.loadKDString("自动分录是不可修改的，请启用体系参数“CM003”后，再打回。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
				}
				return false;
			}
		}else if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue()==Integer.parseInt(sourceType)
				&& !ConfigServiceHelper.getBoolChildParam(_ctx().getModelId(), "CM003",
						ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
			// Sheet-investment adjustments fail only while the CM003 child parameter for
			// investment auto-creation is off.
			addErrorMessage(adjust,  ResManager.loadKDString("自动分录是不可修改的，请启用体系参数“CM003”后，再打回。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
			return false;
		}
		return true;
	}

	private boolean checkShareAdjust(IDynamicObjectModel adjust) {
		// An adjustment counts as shared through either its source type or its header entry
		// source, including share linkage.
		boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue()==adjust.getInt("sourcetype")
				|| ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
				|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));

		if(!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(getOperationKey()) && isShare){
			addErrorMessage(adjust,  ResManager.loadKDString("来源分类是共享的调整抵销分录仅支持“打回”。", "AdjustSaveOperation_20", "fi-bcm-business", new Object[0]));
			return false;
		}
		return true;
	}

	private boolean checkLinkAdjust(IDynamicObjectModel adjust) {
		IDynamicObjectModel srcHead = linkageAdjusts.get(adjust.getLong("linkagelinksource"));
		if(LinkServiceHelper.isLinkHead(adjust)){
			// A linkage head with no loaded source passes; one whose source is loaded but not
			// audited fails.
			if(srcHead!=null
					&& !RptAdjustStatusEnum.AUDIT.status().equals(srcHead.getString("status"))){
				addErrorMessage(adjust,  ResManager.loadKDString("当前联动分录所属源分录未审核，无法执行操作。", "AdjustFlowStatusValidator_2", "fi-bcm-business", new Object[0]));
				return false;
			}
		}
		return true;
	}
}
