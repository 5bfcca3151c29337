/*
 * Decides which buttons, text fields and dimension F7 fields are visible and enabled on the manual
 * adjustment report page and on the common-use report page. Each public refresh writes the source
 * page, its data and the current control type into one shared AdjustStyleNewContext, then calls
 * refreshPageControlShowStyle once per control type. Each strategy receives that context and the
 * control map, and returns the keys it wants hidden or disabled. The control type must be set on
 * the context before each refresh call, because the strategies only see the context as it is at
 * that moment.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.controller.newstrategy.AbstractNewAdjustStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.AdjustPermAdjustStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.common.CommonAdjustAttributeStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.manual.ManualAdjustAttributeStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.manual.ManualAdjustConfigStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.manual.ManualAdjustFlowStatusStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.manual.ManualAdjustLinkSourceStrategy;
import kd.fi.bcm.business.adjust.controller.newstrategy.manual.ManualAdjustMutiCurrencyStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class AdjustShowStyleNewController {
	/***
	 * 初始化手工调整单按钮、字段状态
	 * @param curPageView
	 */
	public static void refreshManualSpreadShowStyle(IFormView curPageView, AdjustStyleNewContext ctx, boolean isLinkPage, AdjustModel model) {
		ctx.setSrcPage(AdjustSrcPageControlEnum.MannualAdjustReport);
		ctx.addProperty("data", model);
		ctx.addProperty("isLinkPage", isLinkPage);
		// A link page opened for a model whose link source id is 0 is run without data permission,
		// which the strategies read from the context.
		if(isLinkPage && model.getLinkagelinksourceId() == 0) {
			ctx.setDataPerm(false);
		}
		ctx.setControlType(AdjustControlTypeEnum.BTN_CONTROL);
		refreshPageControlShowStyle(curPageView, ctx,
				getPageControls(AdjustSrcPageControlEnum.MannualAdjustReport, AdjustControlTypeEnum.BTN_CONTROL), strategy -> {
			strategy.add(new ManualAdjustFlowStatusStrategy());
			strategy.add(new ManualAdjustAttributeStrategy());
			strategy.add(new ManualAdjustLinkSourceStrategy());
			strategy.add(new ManualAdjustMutiCurrencyStrategy());
			strategy.add(new ManualAdjustConfigStrategy());
			strategy.add(new AdjustPermAdjustStrategy());
		});
		ctx.setControlType(AdjustControlTypeEnum.TEXT_CONTROL);
		refreshPageControlShowStyle(curPageView, ctx,
				getPageControls(ctx.getSrcPage(), AdjustControlTypeEnum.TEXT_CONTROL), strategy -> {
			strategy.add(new ManualAdjustFlowStatusStrategy());
			strategy.add(new ManualAdjustMutiCurrencyStrategy());
			strategy.add(new ManualAdjustLinkSourceStrategy());
			strategy.add(new ManualAdjustAttributeStrategy());
			strategy.add(new ManualAdjustConfigStrategy());
			strategy.add(new AdjustPermAdjustStrategy());
		});
		ctx.setControlType(AdjustControlTypeEnum.BASEDATA_CONTROL);
		// getPageControls returns an empty mutable map for BASEDATA_CONTROL, so the F7 keys come
		// only from the model's common dimension entries, each with type 0.
		Map<String, Integer> pageControls = getPageControls(ctx.getSrcPage(), AdjustControlTypeEnum.BASEDATA_CONTROL);
		model.getCommDimensionEntries().forEach(entry -> {
			pageControls.put(buildF7Key(entry.getDimension()),0);
		});
		// F7 fields are checked only by the flow-status and permission strategies.
		refreshPageControlShowStyle(curPageView, ctx,pageControls,
			strategy -> {
			strategy.add(new ManualAdjustFlowStatusStrategy());
			strategy.add(new AdjustPermAdjustStrategy());
		});

	}
	
	/**
	 * 常用报表进入
	 * 
	 * @param adjustTemplateModel
	 */
	public static void refreshCommonUseReportShowStyle(IFormView curPageView, AdjustStyleNewContext ctx, AdjustTemplateModel adjustTemplateModel) {
		// All manual-report buttons are hidden first, so none stays visible when the page is
		// opened from a common-use report; only buttons and text fields are then handled, with no
		// F7 pass.
		curPageView.setVisible(Boolean.FALSE, getPageControls(AdjustSrcPageControlEnum.MannualAdjustReport, AdjustControlTypeEnum.BTN_CONTROL).keySet().toArray(new String[0]));
		
		ctx.setSrcPage(AdjustSrcPageControlEnum.CommonUseReport);
		ctx.addProperty("data", adjustTemplateModel);
		ctx.setControlType(AdjustControlTypeEnum.BTN_CONTROL);
		refreshPageControlShowStyle(curPageView, ctx,
				getPageControls(ctx.getSrcPage(), AdjustControlTypeEnum.BTN_CONTROL), strategy -> {
			strategy.add(new CommonAdjustAttributeStrategy());
			strategy.add(new AdjustPermAdjustStrategy());
		});
		ctx.setControlType(AdjustControlTypeEnum.TEXT_CONTROL);
		refreshPageControlShowStyle(curPageView, ctx,
				getPageControls(ctx.getSrcPage(), AdjustControlTypeEnum.TEXT_CONTROL), strategy -> {
					strategy.add(new CommonAdjustAttributeStrategy());
					strategy.add(new AdjustPermAdjustStrategy());
		});
	}
	
	/**
	 * With a null or empty map nothing on the view changes. Each strategy gets the shared context
	 * and adds to the hide and disable unions, so the order of the strategies does not change the
	 * result.
	 */
	private static void refreshPageControlShowStyle(IFormView curPageView, AdjustStyleNewContext ctx,  Map<String, Integer> getPageControls, Consumer<List<AbstractNewAdjustStrategy>> func) {
		if (getPageControls == null || CollectionUtil.isEmpty(getPageControls.keySet())) {
			return;
		}
		List<AbstractNewAdjustStrategy> btnStrategyList = new ArrayList<>(4);
		if (func != null) {
			func.accept(btnStrategyList);
		}

		Set<String> hideControls = new HashSet<>(16);
		Set<String> disEnableControls = new HashSet<>(16);

		btnStrategyList.forEach(strategy -> {
			strategy.setCtx(ctx);
			strategy.check(getPageControls);
			hideControls.addAll(strategy.getHideSet());
			disEnableControls.addAll(strategy.getDisEnableSet());
		});
		
		String[] wholePageControls = getPageControls.keySet().toArray(new String[0]);
		// Every listed control is first shown and enabled, then the unions are applied, so a
		// control is hidden or disabled only if some strategy flagged it. A flagged key outside
		// the map is still applied to the view.
		curPageView.setVisible(Boolean.TRUE, wholePageControls);
		curPageView.setVisible(Boolean.FALSE, hideControls.toArray(new String[0]));
		curPageView.setEnable(Boolean.TRUE, wholePageControls);
		curPageView.setEnable(Boolean.FALSE, disEnableControls.toArray(new String[0]));
	}
	
	
	/**
	 * Returns a new HashMap each call, so callers may add keys, as the F7 path does, without
	 * touching the maps held by AdjustControlConstant.
	 */
	public static Map<String, Integer> getPageControls(AdjustSrcPageControlEnum srcPage, AdjustControlTypeEnum controlType) {
		if (controlType == AdjustControlTypeEnum.BTN_CONTROL) {
			return new HashMap<>(AdjustControlConstant.getBtnControls(srcPage.getIndex()));
		} else if (controlType == AdjustControlTypeEnum.TEXT_CONTROL) {
			return new HashMap<>(AdjustControlConstant.getTextControls(srcPage.getIndex()));
		}
		return new HashMap<>(16);
	}

	
	/**
	 * Builds the F7 control key as memberEntityNumber_number in lower case; ENGLISH keeps the
	 * result independent of the server locale.
	 */
	public static String buildF7Key(Dimension dim) {
		return (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
	}

	@SuppressWarnings("unused")
	private String splitDimNumByF7key(String f7key) {
		return f7key.substring(f7key.lastIndexOf('_') +1);
	}
}
