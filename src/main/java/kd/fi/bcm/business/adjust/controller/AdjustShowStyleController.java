/*
 * Sets the visible and enabled state of toolbar buttons, text fields and common-dimension F7
 * fields on adjustment pages. For each control of a page type it builds a control model and passes
 * it through a chain of IAdjustStrategy checks that share one AdjustStyleContext. Callers supply
 * part of each chain through a Consumer; the button chain always ends with AfterCheckStrategy.
 * After the checks, the affected container is refreshed with updateView.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.controller.model.BaseDataControlModel;
import kd.fi.bcm.business.adjust.controller.model.BtnControlModel;
import kd.fi.bcm.business.adjust.controller.model.TextControlModel;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustConfigStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustListShowTypeStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustMutiCurrencyStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustPaperTemplateStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AfterCheckStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.IAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.AdjustControlConstant;

public class AdjustShowStyleController {
	/**
	 * 调整单编辑页签
	 * 
	 * @param view
	 * @param hasDataPerm
	 * @param model
	 */
	public static void refreshPaperTemplateEditStyle(IFormView view, boolean hasDataPerm, AdjustModel model) {
		// The false flag and the permission flag go into the shared context that every strategy
		// below reads.
		AdjustStyleContext context = new AdjustStyleContext(view, false, model);
		context.setDataPerm(hasDataPerm);
		// The caller already adds AfterCheckStrategy, and refreshBtnShowStyle appends another one,
		// so the button chain ends with two AfterCheckStrategy instances.
		refreshBtnShowStyle(context, AdjustControlConstant.PaperTemplateEditPage, e -> {
			e.add(new AdjustPaperTemplateStrategy());
			e.add(new AfterCheckStrategy());
		});

		refreshTextShowStyle(context, AdjustControlConstant.PaperTemplateEditPage, e -> {
			e.add(new AdjustPaperTemplateStrategy());
			e.add(new AdjustMutiCurrencyStrategy());
			e.add(new AfterCheckStrategy());
		});

		// The F7 chain gets no AfterCheckStrategy from its helper, so this caller adds it.
		refreshCommonEntryShowStyle(context, e -> {
			e.add(new AdjustPaperTemplateStrategy());
			e.add(new AfterCheckStrategy());
		});
	}
	
	/**
	 * 页面按钮显示
	 * 
	 * @param view
	 * @param modelId
	 */
	public static void refreshListShowStyle(IFormView view, Long modelId) {
		AdjustStyleContext context = new AdjustStyleContext(view, modelId);
		// The list page always runs with data permission set to true, so permission-driven rules
		// here never see a false flag.
		context.setDataPerm(true);
		List<IAdjustStrategy> btnStrategys = new ArrayList<>();
		btnStrategys.add(new AdjustConfigStrategy());
		btnStrategys.add(new AdjustListShowTypeStrategy());
		btnStrategys.add(new AfterCheckStrategy());
		// Each button key with its type becomes a fresh model, and all three strategies check it
		// in the order added.
		AdjustControlConstant.getBtnControls(AdjustControlConstant.ListPage).forEach((key, type) -> {
			BtnControlModel btn = new BtnControlModel(key, type);

			btnStrategys.forEach(strategy -> {
				strategy.check(context, btn);
			});
		});

		context.getView().updateView("toolbarap");
	}

	/**
	 * The caller's strategies run first and AfterCheckStrategy is appended last, so for every
	 * button it is the final check. Only the toolbar container is refreshed afterwards.
	 */
	private static void refreshBtnShowStyle(AdjustStyleContext context, Integer adjustControlType, Consumer<List<IAdjustStrategy>> func) {
		List<IAdjustStrategy> btnStrategys = new ArrayList<>();
		if (func != null)
			func.accept(btnStrategys);
		btnStrategys.add(new AfterCheckStrategy());

		AdjustControlConstant.getBtnControls(adjustControlType).forEach((key, type) -> {
			BtnControlModel btn = new BtnControlModel(key, type);

			btnStrategys.forEach(strategy -> {
				strategy.check(context, btn);
			});
		});
		context.getView().updateView("toolbarap");
	}

	private static void refreshCommonEntryShowStyle(AdjustStyleContext context, Consumer<List<IAdjustStrategy>> func) {
		List<IAdjustStrategy> btnStrategys = new ArrayList<>();
		if (func != null)
			func.accept(btnStrategys);
		// One model is built per common dimension entry of the adjustment; this method calls no
		// updateView itself.
		context.getAdjust().getCommDimensionEntries().forEach(e -> {
			String f7key = null;
			// The merge-node entry maps to the plain "entity" key. Any other entry uses
			// memberEntityNumber_number in lower case, for example "abc" and "Account" give
			// "abc_account"; ENGLISH keeps the lower-casing independent of the server locale.
			if (e.getNumber().equals("bcm_mergenode")) {
				f7key = "entity";
			} else {
				f7key = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
			}

			BaseDataControlModel base = new BaseDataControlModel(f7key, e.getDimension());

			btnStrategys.forEach(strategy -> {
				strategy.check(context, base);
			});
		});
	}

	/**
	 * Same flow as the button refresh but over text controls, with no appended strategy; the
	 * flexpanelap2 container is refreshed afterwards.
	 */
	private static void refreshTextShowStyle(AdjustStyleContext context, Integer adjustControlType, Consumer<List<IAdjustStrategy>> func) {
		List<IAdjustStrategy> btnStrategys = new ArrayList<>();
		if (func != null)
			func.accept(btnStrategys);
		AdjustControlConstant.getTextControls(adjustControlType).forEach((key, type) -> {
			TextControlModel btn = new TextControlModel(key, type);
			btnStrategys.forEach(strategy -> {
				strategy.check(context, btn);
			});
		});
		context.getView().updateView("flexpanelap2");
	}
}
