/*
 * Base for dynamic share-ratio calculators: a subclass receives the context and parameters in the
 * constructor and builds its result rows in calculateResult, rounding ratios to the precision from
 * scale(). While a subclass builds a change-type summary row, keepModifyDynamicStock can copy in
 * the confirmed ratios of a stored row. That stored row must match on period, share case, merge
 * node, investor pair and change type. The copy is made only if the stored row was edited.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态股比计算：由子类按各自的归属规则算出本期的动态股比行
 */
abstract class AbstractDynamicStockCalculate {

    /** 股比小数位 */
    private static final int SCALE = 10;

    private final InvStructureContext ctx;
    private final InvDynamicStockParam param;

    protected AbstractDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        this.ctx = ctx;
        this.param = param;
    }

    public InvStructureContext getCtx() {
        return ctx;
    }

    public InvDynamicStockParam getParam() {
        return param;
    }

    /**
     * Exposed as a method so every subclass reads the same precision of ten decimal places.
     */
    protected int scale() {
        return SCALE;
    }

    public abstract List<DynamicObject> calculateResult();

    /**
     * 已存在的同一汇总行（合并节点、投资对、变动类型）若被修改过确认比例，重算时保留其确认比例
     */
    protected void keepModifyDynamicStock(String mergeNum, String shareholderNum, String investeeNum,
            String changeType, DynamicObject tempDy) {
        // The filter pins the context's model, scenario, year, period and share case, plus the
        // merge node, the investor pair and the change type. The level condition limits matches to
        // change-type summary rows, so detail rows never supply confirmed values.
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        qf.add("sharecase", "=", ctx.getShareCaseId());
        qf.add("merge.number", "=", mergeNum);
        qf.add("shareholder.number", "=", shareholderNum);
        qf.add("investeecompany.number", "=", investeeNum);
        qf.add("invchangetype.number", "=", changeType);
        qf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        DynamicObjectCollection old = QueryServiceHelper.query("bcm_dynamicstockratio",
                "confirmopenscale,confirmchangescale,confirmsharescale,sharescale", qf.toArray());
        for (DynamicObject o : old) {
            // A stored row counts as modified only when sharescale and confirmsharescale are both
            // present and differ. For example, a computed 0.6 against a confirmed 0.55 copies all
            // three confirmed values into tempDy and stops at that first row. Equal values or
            // nulls leave tempDy as computed.
            if (o.getBigDecimal("sharescale") != null && o.getBigDecimal("confirmsharescale") != null
                    && o.getBigDecimal("sharescale").compareTo(o.getBigDecimal("confirmsharescale")) != 0) {
                tempDy.set("confirmopenscale", o.getBigDecimal("confirmopenscale"));
                tempDy.set("confirmchangescale", o.getBigDecimal("confirmchangescale"));
                tempDy.set("confirmsharescale", o.getBigDecimal("confirmsharescale"));
                return;
            }
        }
    }
}
